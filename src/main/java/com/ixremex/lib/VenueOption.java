/*
 * Drives a scrolling venue page. getUrl turns numeric command ids into server queries. InsertItems
 * applies replies to existing views, InsertLayer builds new rows from them, and onInitAction,
 * onPreAction and onPostAction run around each command. init_cmd is the venue profile command;
 * when it completes, onPostAction loads the doctor strip (100) if doc_stat_enabled is 1 and then
 * next_cmd, or goes straight to next_cmd. Event and committee card images are drawn off the UI
 * thread one at a time through EventDownload and GetRecurringEvent. Encoded route polylines are
 * decoded and drawn on googleMap, and navigation opens a maps app.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bravivex.lib.ActifQueue;
import com.bravivex.lib.JSONfunctions;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.genericScroller;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueOption extends genericScroller {
    /**
     * Command ids passed to getUrl, InsertItems, InsertLayer and the pre/post hooks; one number
     * selects the request, the reply handling and the view that gets built. Some branches use bare
     * numbers instead, such as 1, 8, 9, 19, 59, 62 to 65, 85, 100, 101 and 300.
     */
    public static final int VENUE_EVENT_LIST = 26;
    public static final int VENUE_POST_LIST = 11;
    public static final int BOOK_MARK_ACTION = 22;
    public static final int QUERY_BY_EVENT = 33;
    public static final int QUERY_BY_VENUE = 34;
    public static final int GET_VENUE_PROFILE = 6;
    public static final int REQUEST_TOBE_ADMIN = 36;
    public static final int CANCEL_REQUEST_TOBE_ADMIN = 37;
    public static final int GET_VENUE_BACKGND_IMG = 132;
    public static final int QUERY_BY_MENU = 54;
    public static final int GET_VENUE_BOOKMARKS = 40;
    public static final int GET_VENUE_MEMBERS = 41;
    public static final int UPDATE_VENUE_PROFILE = 43;
    public static final int GET_VENUE_RATING_LIST = 51;
    public static final int CREATE_NEW_EVENT = 104;
    public static final int VENUE_MENU_LIST = 53;
    public static final int SAVE_VENUE = 67;
    public static final int GET_EVENT_SYNC = 161;
    public static final int SET_VENUE_FOLLOW = 150;
    /**
     * Command that onPostAction issues once the profile (and, when enabled, the doctor strip) has
     * loaded; the constructor sets it to 300, the dated event list.
     */
    public int next_cmd;
    public static final int GET_VENUE_COMMITTEE = 301;
    public static final int GET_VENUE_FOLLOWING = 302;
    public static final int UPDATE_MENU_IMAGE = 303;
    public static final int GET_VENUE_BANNER = 304;
    /**
     * Map that drawPath adds route segments to; it must be assigned before a route reply arrives.
     */
    public GoogleMap googleMap;
    /**
     * Venue id sent with almost every query; firstload_cond refuses the first load while it is
     * null.
     */
    public String venue_id=null;
    private View lview = null;
    /**
     * 0 sends venue post replies to insertLayerList1, any other value to the base InsertItems;
     * also sent as list_style in post and venue queries.
     */
    protected int list_style = 1;
    /**
     * Country code appended to list, search and profile-update queries.
     */
    public String country_code = "MY";
    protected Button ll_but = null;
    protected LinearLayout ll_linear = null;
    /**
     * Static, so one renderer is shared by every VenueOption instance.
     */
    public static GLVenue mRenderer;
    /**
     * Copied from the profile reply; a value of 2 here, or my_user_level 10, makes member status
     * buttons clickable in member rows.
     */
    protected int my_user_member_status = 0;
    protected int my_user_level = 0;
    protected int venue_type_id = 0;
    /**
     * Copied from the profile reply; 1 makes onPostAction load the doctor strip (command 100)
     * before next_cmd.
     */
    public int doc_stat_enabled = 0;

    public static final int VENUE_TYPE_UNDEFINE = 0;
    public static final int VENUE_TYPE_MOSQUE = 1;
    public static final int VENUE_TYPE_RESTAURANT = 2;
    public static final int VENUE_TYPE_HOTEL = 3;
    public static final int VENUE_TYPE_SUPERMARKET = 4;
    public static final int VENUE_TYPE_GOVT_OFFICE = 5;
    public static final int VENUE_TYPE_HOSPITAL = 6;
    public static final int VENUE_TYPE_SURAU = 7;
    public static final int VENUE_TYPE_OTHER = 10;
    public BravivexClass softnetclass;

    private View nearby_view2 = null;
    public LinearLayout hrl2=null;
    private HorizontalScrollView horizontalScrollView2=null;

    /**
     * Card last touched, stored by the card's touch listener so gd's double-tap handler can read
     * that card's JSON tag.
     */
    public View viewobj = null;
    /**
     * Filled by add_doctor_layer when a card's JSON has assigned and an id of 1: docid holds that
     * doctor's userid and assigned becomes true.
     */
    public String docid = "";
    public boolean assigned = false;
    public Bundle savedInstanceState=null;
    /**
     * Replaced in the constructor by a third of the screen width, and cards are three times this
     * wide, so a card spans the screen; 1080 px gives 360 and cards of 1080.
     */
    public int viewWidth = 400;
    public boolean edit_enabled = false;
    /**
     * Cleared by InsertTitle on devices without OpenGL ES 2.0; while false, profile replies are
     * skipped in InsertItems and onPostAction does not chain the follow-up loads.
     */
    public boolean opengl_enabled = true;
    public boolean login_ok = false;
    /**
     * When non-null, removed from the header's button row after a venue follow reply.
     */
    View UserInput = null;
    public JSONObject profile_json = null;
    protected EventDownload eventDownload = null;
    /**
     * Placeholders; the constructor overwrites them with the current date, month made one-based,
     * for the dated event query 300.
     */
    int year = 2019;
    int month = 4;
    int day = 7;

    // Double tap on a doctor card opens the appointment summary of that doctor
    final GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // viewobj was set by the card's touch listener just before this gesture, so this tag
            // is that card's doctor JSON.
            JSONObject jo = (JSONObject) viewobj.getTag();
            Intent intent = new Intent(context, AppointmentSummaryActivity.class);
            intent.putExtra("userid", userid);
            intent.putExtra("venueid", venue_id);
            intent.putExtra("docid", jo.optString("userid"));
            intent.putExtra("jso", jo.toString());
            // Only a doctor with at least one appointment gets a date filter. The locals shadow
            // the fields and are re-read so the date is the day of the tap; Calendar.MONTH is
            // zero-based, hence month + 1, so index 0 is written 01.
            if (jo.has("appt_count") && jo.optInt("appt_count") > 0) {
                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                intent.putExtra("appt_date", String.format("%04d-%02d-%02d", year, month + 1, day));
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the touch listener receiving the rest of the gesture; a
            // listener that returns false on ACTION_DOWN gets no later events, so double taps
            // would never be seen.
            return true;
        }
    });
    private String site;

    private String[] items;
    private ArrayAdapter<String> adapter;
    private AlertDialog.Builder builder;
    public AlertDialog dialog1;


    /**
     * The scroll view and content frame handed to the base are looked up in the passed layout, so
     * it must contain fragment_scroll_id and big_frame. The profile is set as the first command
     * and 300 as the follow-up.
     */
    public VenueOption(final Context context, View view, String auserid, String nearby_svr, final String site, Handler tempHandler) {
        super(context, view, (MyScrollView)view.findViewById(R.id.fragment_scroll_id), (LinearLayout) view.findViewById(R.id.big_frame), auserid,nearby_svr,tempHandler);

        this.site = site;
        // A third of the screen width, e.g. 1080 px gives 360; cards later use three times this.
        viewWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
        init_cmd = GET_VENUE_PROFILE;
        next_cmd = 300;
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send the calendar month number.
        month = now.get(Calendar.MONTH)+1;
        day = now.get(Calendar.DATE);

        // Shared helper used here for likes, post headers and search state (searchtxt and jarray).
        softnetclass = new BravivexClass(context, false,this);
        items = new String[]{"Settings","Change Background","Options"};

        adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item, items);
        builder = new AlertDialog.Builder(context);
        builder.setTitle("Venue Settings");
        // The dialog is dismissed first; item 0 then posts message 600 and item 1 message 500
        // through send_message.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if(item == 0){
                    send_message(600, lview, null);
                }else if(item == 1){
                    send_message(500, lview, null);
                }
            }
        });
        dialog1 = builder.create();
        // Installs a 10 MB response cache in the app's cache directory so later requests made
        // through the platform's URL connections can be answered from it.
        enableHttpCaching();
        eventDownload = new EventDownload(context);
    }

    private void enableHttpCaching() {
        try {
            // 10MB
            long httpCacheSize = 10 * 1024 * 1024;
            File httpCacheDirectory = new File(context.getCacheDir(), "http");
            // On IOException only a log line is written and requests go uncached.
            HttpResponseCache.install(httpCacheDirectory, httpCacheSize);
        } catch (IOException e) {
            Log.i("FAILED", "OVER ICS: HTTP response cache failed:" + e);
        }
    }

    /**
     * Gate for the first load: true only when nothing has loaded yet, no request is running,
     * venue_id is set and a location fix exists, because the profile query sends latitude and
     * longitude. Otherwise each blocking reason is logged and false is returned.
     */
    @Override
    protected boolean firstload_cond() {
        Log.d("ws","firstload_cond.3");
        if(!bfirst_loaded && !bloading && venue_id != null && mCurrentLocation != null)
            return true;
        if(bloading)
            Log.d("ws","bloading=true");
        if(bfirst_loaded)
            Log.d("ws","bfirst_loaded=true");
        if(venue_id == null)
            Log.d("ws","venue_id=null;");
        if(mCurrentLocation == null)
            Log.d("ws","mCurrentLocation=null;");
        Log.d("ws","firstload_cond.4");
        return false;
    }

    private boolean hasGLES20() {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 and any later version also passes.
        return info.reqGlEsVersion >= 0x20000;
    }

    @Override
    public View InsertTitle(){
        View view;
        // With ES 2.0 the header comes from create_open_gl_view, which returns null in this class
        // unless a subclass overrides it; without ES 2.0 a plain inflated header is used with the
        // GL image and admin menu hidden.
        if(hasGLES20()) {
            Log.d("init","InsertTitle");
            view = create_open_gl_view();
        }else {
            opengl_enabled = false;
            LayoutInflater vi = LayoutInflater.from(context);
            view = vi.inflate(R.layout.cafe_profile_top, null);
            View view2 = view.findViewById(R.id.gpuimage);
            view2.setVisibility(View.GONE);
            view2 = view.findViewById(R.id.admin_menu);
            view2.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Refreshes one post row's header from its venue; vi must carry a JSON tag with venueid and
     * post_ID. A false return from do_server_action is reported as busy.
     */
    public void update_by_venue(View vi) {
        if (!do_server_action(VenueOption.QUERY_BY_VENUE, vi, null)) {
            showMsg("process busy!");
        } else {
            showMsg("Wait...");
        }
    }

    /**
     * Sends the profile held in TitleView's JSON tag; the fields are read in getUrl when the
     * request is built, so edits must be written into that tag first.
     */
    public void update_venue() {
        if(!do_server_action(UPDATE_VENUE_PROFILE,TitleView,null)){
            showMsg("process busy!");
        }else{
            showMsg("Wait...");
        }
    }

    /**
     * Returns the endpoint for cmd and, as a side effect, writes the parameters into querystr. It
     * returns null for unknown commands, for commands 1, 8, 9 and 101 when the view has no tag,
     * and for searches without a fix. Requests to site/sc_functions.php carry function_id; those
     * to actif_functions.php carry id. Commands that send lat and lng need mCurrentLocation to be
     * non-null.
     */
    @Override
    protected String getUrl(int cmd, View obj){
        String url = null;

        switch (cmd) {
            case 1:
                {
                    url = nearby_svr + site +"/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    if(jsonObj == null){
                        Log.d("SC","jsonObj=null");
                        return null;
                    }
                    // Toggle rule: the request asks for the opposite of the current state, so a
                    // post with islike false sends like=1 and one with true sends like=0. The new
                    // state is applied in InsertItems when the reply arrives.
                    boolean islike = jsonObj.optBoolean("islike");
                    querystr ="function_id=" + String.valueOf(1) + "&userid=" + userid + "&post_id=" + jsonObj.optString("post_ID");
                    if(!islike)
                        querystr = querystr + "&like=1";
                    else
                        querystr = querystr + "&like=0";

                }
                break;
            case GET_VENUE_PROFILE:
                // Building this URL also posts messages 911, 914 and (6, 99) to the handler, so
                // each call of getUrl for the profile triggers them.
                send_message(911,0,null);
                send_message(914,0,null);
                send_message(GET_VENUE_PROFILE,99,null);
                command_id = GET_VENUE_PROFILE;
                url = nearby_svr +"actif_functions.php";
                // Venue 12 at a fix of 3.1, 101.6 gives
                // id=6&userid=…&venue_id=12&type=1&lat=3.1&lng=101.6.
                querystr = "id=" + String.valueOf(command_id) + "&userid=" + userid + "&venue_id=" + venue_id + "&type=1";
                querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                break;
            case 8:
                {
                    url = nearby_svr + site +"/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    if(jsonObj == null){
                        Log.d("SC","jsonObj=null");
                        return null;
                    }
                    querystr ="function_id=" + String.valueOf(8) + "&userid=" + userid + "&post_id=" + jsonObj.optString("post_ID");
                }
                break;
            case 9:
                {
                    url = nearby_svr + site +"/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    if(jsonObj == null){
                        Log.d("SC","jsonObj=null");
                        return null;
                    }
                    try {
                        querystr ="function_id=" + String.valueOf(9) + "&userid=" + userid + "&post_id=" + jsonObj.optString("post_ID");
                        // Free text goes through URLEncoder with UTF-8, which every Java platform
                        // must support, so the catch is not reached; ids are appended as they are.
                        String encoded = URLEncoder.encode(jsonObj.optString("post_title"), "UTF-8");
                        querystr = querystr + "&post_title=" + encoded;
                        encoded = URLEncoder.encode(jsonObj.optString("post_content"), "UTF-8");
                        querystr = querystr + "&post_content=" + encoded;
                        querystr = querystr + "&target_id=" + jsonObj.optString("target_id");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                break;
            case  VENUE_POST_LIST:
                send_message(VENUE_POST_LIST,99,null);
                url = nearby_svr + site +"/sc_functions.php";
                // mode is passed through unchanged, and list_type records which list is now
                // showing.
                querystr ="function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venue_id=" + venue_id + "&mode=" + String.valueOf(mode);
                querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                querystr = querystr + "&list_style=" + String.valueOf(list_style);
                list_type = cmd;
                break;
            case 19:
                {
                    url = nearby_svr + site +"/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    // Same toggle rule as likes: isfollowing false sends follow=1. The row view
                    // must carry a JSON tag.
                    boolean isfollowing = jsonObj.optBoolean("isfollowing");
                    querystr ="function_id=" + String.valueOf(19) + "&userid=" + userid + "&profile_id=" + jsonObj.optString("follow_id");
                    if(!isfollowing)
                        querystr = querystr + "&follow=1";
                    else
                        querystr = querystr + "&follow=0";
                }
                break;
            case BOOK_MARK_ACTION:
                {
                    url = nearby_svr + site +"/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    boolean isfollowing = jsonObj.optBoolean("isbookmark");
                    // Bookmark toggle for the venue in the header's tag: bookmark=1 when
                    // isbookmark is false, else 0.
                    querystr ="function_id=" + String.valueOf(BOOK_MARK_ACTION) + "&userid=" + userid + "&venueid=" + jsonObj.optString("venueid");
                    if(!isfollowing)
                        querystr = querystr + "&bookmark=1";
                    else
                        querystr = querystr + "&bookmark=0";
                }
                break;
            case QUERY_BY_VENUE:
                {
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    url = nearby_svr + site + "/sc_functions.php";
                    // Identifies the post by both its venue and its post id, and adds the current
                    // fix and list_style.
                    querystr = "function_id=" + String.valueOf(QUERY_BY_VENUE) + "&userid=" + userid + "&venueid=" + jsonObj.optString("venueid") + "&post_ID=" + jsonObj.optString("post_ID");
                    querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                    querystr = querystr + "&list_style=" + String.valueOf(list_style);
                }
                break;
            case GET_VENUE_BOOKMARKS:
            case GET_VENUE_MEMBERS:
                url = nearby_svr + site +"/sc_functions.php";
                // Bookmarks and members share one query; id_2 is the id that onPreprocess read
                // from the request JSON.
                querystr ="function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venueid=" + venue_id + "&mode=" + String.valueOf(mode) + "&id=" + String.valueOf(id_2);
                querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                querystr = querystr + "&country_code=" + country_code;
                list_type = cmd;
                break;
            case UPDATE_VENUE_PROFILE:
                {
                    // Every field comes from the header's tag rather than from obj. The venue's
                    // own position goes as lat1/lng1, while lat/lng carry the device's current
                    // fix.
                    JSONObject jsonObj = (JSONObject) TitleView.getTag();
                    url = nearby_svr + site + "/sc_functions.php";
                    querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venue_id=" + venue_id;
                    querystr = querystr + "&lat1=" + jsonObj.optString("lat") + "&lng1=" + jsonObj.optString("lng");
                    try {
                        String encoded = URLEncoder.encode(jsonObj.optString("name"), "UTF-8");
                        querystr = querystr + "&venue_name=" + encoded;
                        encoded = URLEncoder.encode(jsonObj.optString("venue_desc"), "UTF-8");
                        querystr = querystr + "&venue_desc=" + encoded;
                        querystr = querystr + "&venue_type=" + jsonObj.optString("venue_type");
                        encoded = URLEncoder.encode(jsonObj.optString("city"), "UTF-8");
                        querystr = querystr + "&city=" + encoded;
                        encoded = URLEncoder.encode(jsonObj.optString("locality"), "UTF-8");
                        querystr = querystr + "&locality=" + encoded;
                        querystr = querystr + "&venue_status=" + jsonObj.optString("venue_status");
                        querystr = querystr + "&country_code=" + country_code;
                        querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                    } catch (UnsupportedEncodingException e) {
                    }
                }
                break;
            case 59:
                {
                    url = nearby_svr + site + "/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    // Sets a member's status to new_member_status from the row's tag; the status
                    // returned in the reply is shown by InsertItems.
                    querystr = "function_id=" + String.valueOf(59) + "&userid=" + userid + "&profile_id=" + jsonObj.optString("user_id");
                    querystr = querystr + "&member_status=" + jsonObj.optString("new_member_status");
                    querystr = querystr + "&venueid=" + venue_id;
                }
                break;
            case 62:
            case 63:
            case 64:
            case 65:
                {
                    // Searches 62 to 65 need a fix, and without one url stays null. The text comes
                    // from softnetclass.searchtxt, and mode and id are fixed at 0.
                    if (mCurrentLocation != null) {
                        url = nearby_svr + site + "/sc_functions.php";
                        try {
                            querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&txt=" + URLEncoder.encode(softnetclass.searchtxt, "UTF-8") + "&mode=" + String.valueOf(0);
                        } catch (UnsupportedEncodingException e) {
                        }
                        querystr = querystr + "&id=" + String.valueOf(0);
                        querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                        querystr = querystr + "&country_code=" + country_code;
                    }
                }
                break;
            case 85:
                {
                    // Follow request for a user; unlike the other sc_functions calls, the path
                    // segment is fixed to cafe instead of site.
                    url = nearby_svr + "cafe/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    boolean isfollowing = jsonObj.optBoolean("isfollowing");
                    querystr ="function_id=" + String.valueOf(85) + "&userid=" + userid + "&profile_id=" + jsonObj.optString("user_id");
                    if(!isfollowing)
                        querystr = querystr + "&follow=1";
                    else
                        querystr = querystr + "&follow=0";
                }
                break;
            case 100:
                {
                    Calendar c = Calendar.getInstance();
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    // Today's date in yyyy-MM-dd form, month index 0 becoming 01, so the doctor
                    // list is asked for the current day.
                    String local_date = String.format("%04d-%02d-%02d", year, month + 1, day);
                    url = nearby_svr + site + "/sc_functions.php";
                    querystr = "function_id=" + String.valueOf(100) + "&userid=" + userid + "&venueid=" + venue_id + "&mode=" + String.valueOf(mode) + "&id=" + String.valueOf(id_2);
                    querystr = querystr + "&local_date=" + local_date;
                    list_type = 100;
                }
                break;
            case 101:
                {
                    url = nearby_svr + site + "/sc_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    if (jsonObj == null) {
                        Log.d("SC", "jsonObj=null");
                        return null;
                    }
                    querystr = "function_id=" + String.valueOf(101) + "&userid=" + userid + "&post_id=" + jsonObj.optString("post_ID");
                }
                break;
            case SET_VENUE_FOLLOW:
                {
                    url = nearby_svr + "actif_functions.php";
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    boolean isfollowing = jsonObj.optBoolean("isfollowing");
                    // Venue follow toggle sent to actif_functions.php with the venue id from obj's
                    // tag; follow=1 when isfollowing is false.
                    querystr ="id=" + String.valueOf(SET_VENUE_FOLLOW) + "&userid=" + userid + "&venueid=" + jsonObj.optString("venueid");
                    if(!isfollowing)
                        querystr = querystr + "&follow=1";
                    else
                        querystr = querystr + "&follow=0";
                }
                break;
            case 300:
                command_id = 300;
                url = nearby_svr + "actif_functions.php";
                // Dated event list for the day fixed in the constructor, month already one-based.
                querystr = "id=" + String.valueOf(command_id) + "&userid=" + userid + "&venueid=" + venue_id + "&year=" + year + "&month=" + month + "&day=" + day;
                break;
            case GET_VENUE_COMMITTEE:
                command_id = GET_VENUE_COMMITTEE;
                url = nearby_svr + "actif_functions.php";
                querystr = "id=" + String.valueOf(command_id) + "&userid=" + userid + "&venueid=" + venue_id;
                break;
            case GET_VENUE_FOLLOWING:
                url = nearby_svr + "actif_functions.php";
                // Same list query as bookmarks, but sent to actif_functions.php and with the id
                // passed as idd.
                querystr = "id=" + String.valueOf(cmd) + "&userid=" + userid + "&venueid=" + venue_id + "&mode=" + String.valueOf(mode) + "&idd=" + String.valueOf(id_2);
                querystr = querystr + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                querystr = querystr + "&country_code=" + country_code;
                list_type = cmd;
                break;
            case GET_VENUE_BANNER:
                command_id = GET_VENUE_BANNER;
                url = nearby_svr + "actif_functions.php";
                querystr = "id=" + String.valueOf(command_id) + "&userid=" + userid + "&venueid=" + venue_id;
                break;
        }
        return url;
    }
    /**
     * Runs only when no request is running and data has loaded. member_status 0 sends the bookmark
     * toggle; 1 asks the user to cancel the pending admin request first; any other status does
     * nothing. A missing member_status throws JSONException, which is only logged.
     */
    public void book_mark_action(){
        if (!bloading && data_loaded) {
            try {

                JSONObject jsonObj =(JSONObject ) TitleView.getTag();
                if(jsonObj.getInt("member_status")==0) {
                    // command_type records the action in progress; onPostAction resets it to 0.
                    command_type = BOOK_MARK_ACTION;
                    Log.d("res",jsonObj.toString());
                    if (!do_server_action(BOOK_MARK_ACTION,TitleView,null)) {
                        showMsg("process busy!");
                    }
                }else if(jsonObj.getInt("member_status")==1){
                    showMsg("Please cancel admin request!");
                }
            } catch (JSONException e) {
                Log.d("MM",e.getMessage());
            }
        }else {
            showMsg("process busy!");
        }
    }
    /**
     * Follows or unfollows the venue in the header using TitleView's tag; the new state comes back
     * through InsertItems under SET_VENUE_FOLLOW.
     */
    public void set_follow_action(){
        if (!bloading && data_loaded) {
            command_type = SET_VENUE_FOLLOW;
            if (!do_server_action(SET_VENUE_FOLLOW,TitleView,null)) {
                showMsg("process busy!");
            }
        }else {
            showMsg("process busy!");
        }
    }

    /**
     * Builds one doctor card from jo and tags its root with it. Any JSONException, such as a
     * missing title, name or availability, stops filling the card, but the partly filled view is
     * still returned.
     */
    protected View add_doctor_layer(final JSONObject jo){
        LayoutInflater vi = LayoutInflater.from(context);
        View view = vi.inflate(R.layout.doc_items_layout, null);
        view.setTag(jo);
        AQuery aq = new AQuery(view);
        try {
            String profile_url = jo.getString("profile_url");
            BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm != null) {
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                    }
                }
            };
            RelativeLayout image_frame = (RelativeLayout) view.findViewById(R.id.image_profile);
            // The image frame is a square four fifths of viewWidth wide, e.g. 360 gives 288 px.
            image_frame.getLayoutParams().height = (int) (viewWidth * 4.0F / 5.0F);
            image_frame.getLayoutParams().width = (int) (viewWidth * 4.0F / 5.0F);
            image_frame.requestLayout();
            cb.url(profile_url).animation(-1).ratio(1.0F);
            aq.id(R.id.profile_img).image(cb);
            if (jo.has("appt_count")) {
                ((TextView) view.findViewById(R.id.appointment_count)).setText(jo.optString("appt_count"));
                // A zero count gets the green badge; a nonzero count keeps the layout's default
                // background.
                if (jo.optInt("appt_count") == 0) {
                    view.findViewById(R.id.appointment_count).setBackgroundResource(R.drawable.badge_circle_green);
                }
                // Only cards with appt_count get this listener: it stores the touched view in
                // viewobj and hands the event to gd, so double tap works only on these cards.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        viewobj = v;
                        return gd.onTouchEvent(event);
                    }
                });
                if (jo.has("assigned")) {
                    // A card marked assigned is highlighted; when its id is also 1, the doctor's
                    // userid is kept in docid and assigned is set.
                    if (jo.has("id") && jo.optInt("id") == 1) {
                        docid = jo.optString("userid");
                        assigned = true;
                    }
                    view.findViewById(R.id.layoutday).setBackgroundResource(R.color.colorPrimaryLight);
                }
            } else {
                view.findViewById(R.id.appointment_count).setVisibility(View.GONE);
            }
            if (jo.has("queue_count")) {
                ((TextView) view.findViewById(R.id.queue_count)).setText(jo.optString("queue_count"));
            } else {
                view.findViewById(R.id.queue_count).setVisibility(View.GONE);
            }
            aq.id(R.id.tv_displayname).text(jo.getString("title") + " " + jo.getString("name"));
            aq.id(R.id.subclinic).text(jo.getString("subclinic"));
            aq.id(R.id.expertise).text(jo.getString("expertise"));
            if (jo.has("room_label")) {
                // An empty label or the text null hides the room label.
                if (jo.optString("room_label").length() == 0) {
                    view.findViewById(R.id.room_label).setVisibility(View.GONE);
                }
                if (jo.optString("room_label").equals("null")) {
                    view.findViewById(R.id.room_label).setVisibility(View.GONE);
                }
                aq.id(R.id.room_label).text(jo.getString("room_label"));
            } else {
                view.findViewById(R.id.room_label).setVisibility(View.GONE);
            }
            LinearLayout buttons = (LinearLayout) view.findViewById(R.id.event_list_buttons11);
            ViewGroup.LayoutParams lp = buttons.getLayoutParams();
            // The button row is as wide as a card and viewWidth plus a tenth tall, e.g. 360 gives
            // 1080 by 396.
            lp.width = viewWidth * 3;
            lp.height = viewWidth + viewWidth / 10;
            buttons.setLayoutParams(lp);
            if (jo.has("qualification")) {
                if (jo.getString("qualification").length() == 0) {
                    view.findViewById(R.id.qualification).setVisibility(View.GONE);
                } else {
                    aq.id(R.id.qualification).text(jo.getString("qualification"));
                }
            } else {
                view.findViewById(R.id.qualification).setVisibility(View.GONE);
            }
            // Up to three queue rows, each with q, c and w texts; a key absent from jo leaves the
            // layout's text in place.
            if (jo.has("queue_info1_q")) {
                aq.id(R.id.queue_info1_q).text(jo.getString("queue_info1_q"));
            }
            if (jo.has("queue_info1_c")) {
                aq.id(R.id.queue_info1_c).text(jo.getString("queue_info1_c"));
            }
            if (jo.has("queue_info1_w")) {
                aq.id(R.id.queue_info1_w).text(jo.getString("queue_info1_w"));
            }
            if (jo.has("queue_info2_q")) {
                aq.id(R.id.queue_info2_q).text(jo.getString("queue_info2_q"));
            }
            if (jo.has("queue_info2_c")) {
                aq.id(R.id.queue_info2_c).text(jo.getString("queue_info2_c"));
            }
            if (jo.has("queue_info2_w")) {
                aq.id(R.id.queue_info2_w).text(jo.getString("queue_info2_w"));
            }
            if (jo.has("queue_info3_q")) {
                aq.id(R.id.queue_info3_q).text(jo.getString("queue_info3_q"));
            }
            if (jo.has("queue_info3_c")) {
                aq.id(R.id.queue_info3_c).text(jo.getString("queue_info3_c"));
            }
            if (jo.has("queue_info3_w")) {
                aq.id(R.id.queue_info3_w).text(jo.getString("queue_info3_w"));
            }
            aq.id(R.id.availability).text(jo.getString("availability"));
            aq.id(R.id.online).text(jo.getString("online") + " - " + jo.getString("onlineStatus"));
            ((TextView) view.findViewById(R.id.tv_displayname)).setTag(jo);
            view.findViewById(R.id.profile_img).setTag(jo);
        } catch (JSONException e) {
        }
        return view;
    }

    /**
     * Applies element index of jarray to the view obj that started command cmd, or builds views
     * for list commands; commands not handled here go to the base class.
     */
    @Override
    protected void InsertItems(int cmd, final View obj, final JSONArray jarray, final int index){
        if(cmd == 1){
            try {
                softnetclass.setLike(obj, jarray.getJSONObject(index));
            } catch (JSONException e) {
            }
        }else if (cmd == GET_VENUE_PROFILE || cmd == UPDATE_VENUE_PROFILE) {
            Log.d("vprofile","bfollow:1");
            // Profile replies are applied only while the GL header is in use.
            if(opengl_enabled){
                try {
                    if (jarray.getJSONObject(index).has("member_status")) {
                        my_user_member_status = jarray.getJSONObject(index).getInt("member_status");
                    }
                    if (jarray.getJSONObject(index).has("my_user_level")) {
                        my_user_level = jarray.getJSONObject(index).getInt("my_user_level");
                    }
                    if (jarray.getJSONObject(index).has("venue_type_id")) {
                        venue_type_id = jarray.getJSONObject(index).getInt("venue_type_id");
                    }
                    if (jarray.getJSONObject(index).has("doc_stat_enabled")) {
                        doc_stat_enabled = jarray.getJSONObject(index).getInt("doc_stat_enabled");
                    }
                    Log.d("vprofile","bfollow:5");
                    // TitleView's tag becomes the profile JSON before the hooks run, because
                    // book_mark_action, set_follow_action and the profile update all read their
                    // data from this tag.
                    TitleView.setTag(jarray.getJSONObject(index));
                    Log.d("vprofile","bfollow:2");
                    InsertItem_Spesific(cmd,null,jarray, index);
                    Log.d("vprofile","bfollow:3");
                    // Message (6, 100) hands the profile JSON to the handler; update_venue_info is
                    // a no-op in this class, and a subclass can use it to refresh the header.
                    send_message(GET_VENUE_PROFILE,100,jarray.getJSONObject(index));
                    Log.d("vprofile","bfollow:4");
                    Log.d("vprofile","bfollow:6");
                    try {
                        update_venue_info(jarray.getJSONObject(index));
                    }catch(NullPointerException ne){
                    }
                    if(jarray.getJSONObject(index).getBoolean("isbookmark")){
                        TextManager tm = mRenderer.tm;
                    }
                } catch (JSONException e) {
                }
            }
        }else if(cmd == 8){
            // Delete reply: the post row is taken out of the list container.
            rl.removeView(obj);
        }else if(cmd == 9){
            try {
                String post_title = jarray.getJSONObject(index).getString("post_title");
                AQuery aq = new AQuery(obj);
                aq.id(R.id.caption_id).text(post_title);
                if (jarray.getJSONObject(index).getString("post_content").length() > 0) {
                    obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
                    aq.id(R.id.content_txt).text(jarray.getJSONObject(index).getString("post_content"));
                } else {
                    obj.findViewById(R.id.content_id).setVisibility(View.GONE);
                }
                if (jarray.getJSONObject(index).optString("target_id").equals("2")) {
                    obj.findViewById(R.id.target_profile).setVisibility(View.VISIBLE);
                    BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                            }
                        }
                    };
                    cb.url(jarray.getJSONObject(index).getString("target_url")).animation(-1).ratio(1);
                    aq.id(R.id.target_profile_img).image(cb);
                    aq.id(R.id.target_profile_name).text(jarray.getJSONObject(index).getString("target_nickname"));
                    aq.id(R.id.target_user_login).text("@" + jarray.getJSONObject(index).getString("target_user_login"));
                } else {
                    obj.findViewById(R.id.target_profile).setVisibility(View.GONE);
                }
                // The edited values are written back into the row's tag so a further edit (command
                // 9) starts from them.
                JSONObject jsonObj = (JSONObject) obj.getTag();
                jsonObj.put("post_content", jarray.getJSONObject(index).getString("post_content"));
                jsonObj.put("post_title", jarray.getJSONObject(index).getString("post_title"));
                jsonObj.put("target_id", jarray.getJSONObject(index).getString("target_id"));
                jsonObj.put("target_nickname", jarray.getJSONObject(index).getString("target_nickname"));
                jsonObj.put("target_url", jarray.getJSONObject(index).getString("target_url"));
                jsonObj.put("target_user_login", jarray.getJSONObject(index).getString("target_user_login"));
            } catch (JSONException e) {
            }
        }else if(cmd == VENUE_POST_LIST){
            if(list_style == 0) {
                insertLayerList1(jarray, index);
            }else{
                super.InsertItems(cmd,obj,jarray,index);
            }
        }else if(cmd == 19) {
            try {
                AQuery aq = new AQuery(obj);
                boolean follow = jarray.getJSONObject(index).getBoolean("isfollowing");
                Button but = (Button) obj.findViewById(R.id.follow_id);
                if(follow) {
                    but.setBackgroundResource(R.drawable.button_bg_highlight);
                    but.setText("FOLLOWING");
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    // The row's tag and the helper's stored following list are kept in step with
                    // the server's answer.
                    jsonObj.put("isfollowing", true);
                    BravivexApplication.getHelper(context).add_following(jsonObj);
                }else{
                    but.setBackgroundResource(R.drawable.button_bg_transparent);
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    // Unfollowed users with user_mode 1 show +REQUEST, all others +FOLLOW.
                    if(jsonObj.getInt("user_mode") == 1){
                        but.setText("+REQUEST");
                    }else{
                        but.setText("+FOLLOW");
                    }

                    jsonObj.put("isfollowing",false);
                    BravivexApplication.getHelper(context).delete_following(jsonObj);
                }

            } catch (JSONException e) {
            }
        }else if(cmd == BOOK_MARK_ACTION){
            try {
                boolean bookmark = jarray.getJSONObject(index).getBoolean("isbookmark");
                // Only a reply for the header view is applied. isfollowing is reset to false
                // unless the reply carries it, the bookmark flag and count come from the reply,
                // and message (22, 300, 0) passes the updated object on.
                if(obj == TitleView) {
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    boolean isfollowing = false;
                    jsonObj.put("isfollowing", isfollowing);
                    if (jarray.getJSONObject(index).has("isfollowing")) {
                        jsonObj.put("isfollowing", jarray.getJSONObject(index).getBoolean("isfollowing"));
                    }
                    if (bookmark) {
                        jsonObj.put("isbookmark", true);
                        jsonObj.put("bookmarks", jarray.getJSONObject(index).optInt("bookmarks"));
                        send_message(BOOK_MARK_ACTION,300,0,jsonObj);
                        Log.d("res",jsonObj.toString());
                    } else {
                        jsonObj.put("isbookmark", false);
                        jsonObj.put("bookmarks", jarray.getJSONObject(index).optInt("bookmarks"));
                        send_message(BOOK_MARK_ACTION,300,0,jsonObj);
                    }
                    update_venue_info(jsonObj);
                }
            } catch (JSONException e) {
            }
        }else if(cmd == QUERY_BY_VENUE){
            try {
                softnetclass.update_header(obj, jarray.getJSONObject(index),450);
            } catch (JSONException e) {
            }
        }else if(cmd == GET_VENUE_BOOKMARKS || cmd == GET_VENUE_MEMBERS || cmd == 300 || cmd == GET_VENUE_FOLLOWING){
            super.InsertItems(cmd,obj,jarray,index);
        }else if(cmd == 59) {
            try {
                JSONObject jsonObj = (JSONObject) obj.getTag();
                // member_status is stored back into the row's tag and shown on the status button
                // with the same labels InsertLayer uses; values without a label show Normal.
                int member_status = jarray.getJSONObject(index).getInt("member_status");
                jsonObj.put("member_status",member_status);
                if(member_status == 2) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Admin");
                }else if(member_status == 4){
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Member");
                }else if(member_status == 1){
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Requesting");
                }else  if(member_status == 5) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Sub-Admin");
                }else  if(member_status == 9) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Owner");
                }else  if(member_status == 8) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Cashier");
                }else  if(member_status == 7) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Waiter");
                } else  if(member_status == 10) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Imam");
                } else  if(member_status == 12) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Bilal");
                }else  if(member_status == 11) {
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Comittee");
                }else{
                    Button but = (Button) obj.findViewById(R.id.status_id);
                    but.setText("Normal");
                }

            } catch (JSONException e) {
            }
        }else if(cmd == 85) {
            try {
                // Request reply: requested is stored in the tag. A followed user shows FOLLOWING,
                // a pending request REQUESTED, and otherwise +REQUEST or +FOLLOW depending on
                // user_mode.
                boolean requested = jarray.getJSONObject(index).getBoolean("requested");
                JSONObject jsonObj = (JSONObject) obj.getTag();
                jsonObj.put("requested",requested);
                boolean follow  = jsonObj.getBoolean("isfollowing");
                Button but = (Button) obj.findViewById(R.id.follow_id);
                if(follow) {
                    but.setBackgroundResource(R.drawable.button_bg_highlight);
                    but.setText("FOLLOWING");
                }else {
                    but.setBackgroundResource(R.drawable.button_bg_transparent);
                    if (requested) {
                        but.setBackgroundResource(R.drawable.button_bg_highlight);
                        but.setText("REQUESTED");

                    } else {
                        if (jsonObj.getInt("user_mode") == 1) {
                            but.setText("+REQUEST");
                        } else {
                            but.setText("+FOLLOW");
                        }
                    }
                }

            } catch (JSONException e) {
            }
        }else if(cmd == 100){
            try {
                // Doctor cards go into hrl2, the strip that onInitAction creates through
                // InsertNearby2 when command 100 starts; each card is three viewWidths wide.
                View view = add_doctor_layer(jarray.getJSONObject(index));
                if(view != null){
                    view.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
                    hrl2.addView(view);
                }
            } catch (JSONException e) {
            }
        }else if(cmd == SET_VENUE_FOLLOW){
            try {
                // Follow reply for the header: any UserInput view is removed from the button row,
                // the new isfollowing goes into the tag, and message (150, 300, 0) passes the
                // object on.
                if(obj == TitleView) {
                    if(UserInput != null)
                        ((LinearLayout) TitleView.findViewById(R.id.event_list_buttons0)).removeView(UserInput);
                    JSONObject jsonObj = (JSONObject) obj.getTag();
                    boolean isfollowing = jarray.getJSONObject(index).getBoolean("isfollowing");
                    jsonObj.put("isfollowing", isfollowing);
                    update_venue_info(jsonObj);
                    send_message(SET_VENUE_FOLLOW,300,0,jsonObj);
                }
            } catch (JSONException e) {
            }
        }else{
            super.InsertItems(cmd, obj, jarray, index);
        }
    }
    /**
     * Scales bm to exactly newWidth by newHeight with filtering, each axis on its own; 712x204 to
     * 1068x306 scales both by 1.5. Same size returns bm unchanged. Otherwise bm is recycled when a
     * new bitmap was made, so callers must not use bm afterwards.
     */
    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if(newWidth == width && newHeight == height)
            return bm;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        if(resizedBitmap != bm)
            bm.recycle();
        return resizedBitmap;
    }

    /**
     * Queues an image render for an event card: 150 (committee) is queued as it is; 100 (dated
     * event) and 200 (banner) are queued only when the event carries a background link; any other
     * cmd is ignored. When nothing is queued, the inflated card keeps its layout defaults.
     */
    void insertEvent(final JSONObject jso, final View ll, int cmd) {
        if (cmd == 150) {
            eventDownload.insert_get(ll, jso, cmd);
            return;
        }
        if (cmd != 100 && cmd != 200) {
            return;
        }
        // The background image link is kept inside the PHP-serialized event location
        if (jso.has("event_location")) {
            Log.d("recurring", "event_location:1");
            // The unserialized value is read as a map; back_gnd_link is copied into jso because
            // GetRecurringEvent takes the image URI from there.
            MixedArray location = Pherialize.unserialize(jso.optString("event_location")).toArray();
            if (location != null) {
                Log.d("recurring", "event_location:2");
                if (location.containsKey("back_gnd_link")) {
                    Log.d("recurring", "event_location:3");
                    String back_gnd_link = location.getString("back_gnd_link");
                    Log.d("recurring", "back_gnd_link:" + back_gnd_link);
                    try {
                        Log.d("recurring", "event_location:4");
                        jso.put("back_gnd_link", back_gnd_link);
                        eventDownload.insert_get(ll, jso, cmd);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds and returns a new row view for one list element of cmd, or null when cmd has no
     * layout here.
     */
    @Override
    protected View InsertLayer(int cmd, final JSONObject obj) {
        View view2 = null;
        final JSONObject jo = obj;
        LayoutInflater vi;
        if(cmd == VENUE_POST_LIST){
            vi = LayoutInflater.from(context);
            view2 = vi.inflate(R.layout.news_layout, null);
            view2.findViewById(R.id.profile_menu).setVisibility(View.GONE);
            view2.findViewById(R.id.profile_venue).setVisibility(View.GONE);
            view2.findViewById(R.id.profile_event).setVisibility(View.GONE);
            // Post rows use the news layout with the menu, venue and event header parts hidden,
            // and the header is filled by softnetclass.
            softnetclass.update_header(view2, jo, 450);
        }else if(cmd == GET_VENUE_BANNER){
            Log.d("banner", jo.toString());
            vi = LayoutInflater.from(context);
            // Banner, dated event and committee rows use the recurring event layout at full card
            // width; their image is filled in later by the EventDownload queue.
            view2 = vi.inflate(R.layout.recurring_event, null);
            view2.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
            insertEvent(jo, view2, 200);
        }else if(cmd == GET_VENUE_BOOKMARKS || cmd == GET_VENUE_FOLLOWING){
            vi = LayoutInflater.from(context);
            view2 = vi.inflate(R.layout.liker_item, null);
            // The row root carries the user JSON, and the follow button's tag points to this root,
            // so click handlers reach the JSON through button, root, then tag.
            view2.setTag(obj);
            AQuery aq = new AQuery(view2);
            try {
                BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        if (bm != null) {
                            Bitmap bitmap = GLClockDesign.getCirclularBitmap(bm);
                            iv.setImageBitmap(bitmap);
                        }
                    }
                };
                cb.url(jo.getString("profile_url")).animation(-1).ratio(1);
                aq.id(R.id.profile_img).image(cb);
                aq.id(R.id.tv_displayname).text(jo.getString("nickname"));
                aq.id(R.id.user_login).text("@" + jo.getString("user_login"));
                aq.id(R.id.user_motto).text(jo.getString("user_motto"));
                TextView tv = (TextView) view2.findViewById(R.id.tv_displayname);
                tv.setTag(obj);
                // Name and photo both open the user's profile; edit is true only when the row is
                // the signed-in user.
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jo = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        try {
                            intent.putExtra("userid", userid);
                            intent.putExtra("profile_id", jo.getString("user_id"));
                            if (jo.getString("user_id").equals(userid)) {
                                intent.putExtra("edit", true);
                            } else {
                                intent.putExtra("edit", false);
                            }
                        } catch (JSONException e) {
                            Log.d("SC", e.getMessage());
                        }
                        context.startActivity(intent);
                    }
                });
                view2.findViewById(R.id.profile_img).setTag(jo);
                view2.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jo = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        try {
                            intent.putExtra("userid", userid);
                            intent.putExtra("profile_id", jo.getString("user_id"));
                            if (jo.getString("user_id").equals(userid)) {
                                intent.putExtra("edit", true);
                            } else {
                                intent.putExtra("edit", false);
                            }
                        } catch (JSONException e) {
                            Log.d("SC", e.getMessage());
                        }
                        context.startActivity(intent);
                    }
                });
                Button but = (Button) view2.findViewById(R.id.follow_id);
                // The signed-in user's own row gets no follow button.
                if(userid.equals(jo.getString("user_id"))){
                    but.setVisibility(View.GONE);
                }
                if(jo.getBoolean("isfollowing")) {
                    but.setBackgroundResource(R.drawable.button_bg_highlight);
                    but.setText("FOLLOWING");
                    BravivexApplication.getHelper(context).add_following(jo);
                }else{
                    but.setBackgroundResource(R.drawable.button_bg_transparent);
                    if(jo.getBoolean("requested")){
                        but.setBackgroundResource(R.drawable.button_bg_highlight);
                        but.setText("REQUESTED");
                    }else if(jo.getInt("user_mode") == 1){
                        but.setText("+REQUEST");
                    }else {
                        but.setText("+FOLLOW");
                    }
                }
                but.setTag(view2);
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty userid means the user is not signed in. While a request runs,
                        // or before data loads, clicks are ignored without a message.
                        if(userid.length() == 0){
                            showMsg("Please sign-in");
                            return;
                        }
                        if (!bloading && data_loaded) {
                            View vi = (View) v.getTag();
                            JSONObject jsonObj = (JSONObject) vi.getTag();
                            command_type = 19;
                            // Immediate green feedback; the final look is set when the reply
                            // arrives in InsertItems under 19 or 85.
                            but.setBackgroundColor(Color.rgb(0, 255, 0));
                            // A user with user_mode 1 who is not yet followed gets a request (85)
                            // through do_svr_action; every other case toggles follow through 19.
                            if (jsonObj.optInt("user_mode") == 1 && !jsonObj.optBoolean("isfollowing")) {
                                ((Button) v).setText("REQUESTING");
                                if (!do_svr_action(85, vi, null,true)) {
                                    showMsg("process busy!");
                                }
                            }else if (!do_server_action(19, vi, null)) {
                                showMsg("process busy!");
                            }
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }else if(cmd == GET_VENUE_MEMBERS){
            vi = LayoutInflater.from(context);
            view2 = vi.inflate(R.layout.venue_member_item, null);
            view2.setTag(obj);
            AQuery aq = new AQuery(view2);
            try {
                int member_status = jo.getInt("member_status");
                BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        if (bm != null) {
                            Bitmap bitmap = GLClockDesign.getCirclularBitmap(bm);
                            iv.setImageBitmap(bitmap);
                        }
                    }
                };
                cb.url(jo.getString("profile_url")).animation(-1).ratio(1);
                aq.id(R.id.profile_img).image(cb);
                aq.id(R.id.tv_displayname).text(jo.getString("nickname"));
                aq.id(R.id.user_login).text("@" + jo.getString("user_login"));
                aq.id(R.id.user_motto).text(jo.getString("user_motto"));
                // Member rows add a status button; the labels map member_status values, and any
                // other value shows Normal.
                Button status_but = (Button) view2.findViewById(R.id.status_id);
                if(member_status == 2) {
                    status_but.setText("Admin");
                }else if(member_status == 4){
                    status_but.setText("Member");
                }else if(member_status == 1){
                    status_but.setText("Requesting");
                }else if(member_status == 5) {
                    status_but.setText("Sub-Admin");
                }else if(member_status == 9) {
                    status_but.setText("Owner");
                }else if(member_status == 8) {
                    status_but.setText("Cashier");
                }else if(member_status == 7) {
                    status_but.setText("Waiter");
                }else if(member_status == 10) {
                    status_but.setText("Imam");
                }else if(member_status == 12) {
                    status_but.setText("Bilal");
                }else if(member_status == 11) {
                    status_but.setText("Comittee");
                }else{
                    status_but.setText("Normal");
                }
                // Only venue admins may change a member's status
                if(my_user_member_status == 2 || my_user_level == 10) {
                    // The button's tag is the row root, so setMemberStatus, empty in this class,
                    // receives the whole row.
                    status_but.setTag(view2);
                    status_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View vi = (View) v.getTag();
                            setMemberStatus(vi);
                        }
                    });
                }
                TextView tv = (TextView) view2.findViewById(R.id.tv_displayname);
                tv.setTag(obj);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jo = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        try {
                            intent.putExtra("userid", userid);
                            intent.putExtra("profile_id", jo.getString("user_id"));
                            if (jo.getString("user_id").equals(userid)) {
                                intent.putExtra("edit", true);
                            } else {
                                intent.putExtra("edit", false);
                            }
                        } catch (JSONException e) {
                            Log.d("SC", e.getMessage());
                        }
                        context.startActivity(intent);
                    }
                });
                view2.findViewById(R.id.profile_img).setTag(jo);
                view2.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jo = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, UserProfileActivity.class);
                        try {
                            intent.putExtra("userid", userid);
                            intent.putExtra("profile_id", jo.getString("user_id"));
                            if (jo.getString("user_id").equals(userid)) {
                                intent.putExtra("edit", true);
                            } else {
                                intent.putExtra("edit", false);
                            }
                        } catch (JSONException e) {
                            Log.d("SC", e.getMessage());
                        }
                        context.startActivity(intent);
                    }
                });
                Button but = (Button) view2.findViewById(R.id.follow_id);
                if(userid.equals(jo.getString("user_id"))){
                    but.setVisibility(View.GONE);
                }
                if(jo.getBoolean("isfollowing")) {
                    but.setBackgroundResource(R.drawable.button_bg_highlight);
                    but.setText("FOLLOWING");
                    BravivexApplication.getHelper(context).add_following(jo);
                }else{
                    but.setBackgroundResource(R.drawable.button_bg_transparent);
                    if(jo.getBoolean("requested")){
                        but.setBackgroundResource(R.drawable.button_bg_highlight);
                        but.setText("REQUESTED");
                    }else if(jo.getInt("user_mode") == 1){
                        but.setText("+REQUEST");
                    }else {
                        but.setText("+FOLLOW");
                    }
                }
                but.setTag(view2);
                but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(userid.length() == 0){
                            showMsg("Please sign-in");
                            return;
                        }
                        if (!bloading && data_loaded) {
                            View vi = (View) v.getTag();
                            JSONObject jsonObj = (JSONObject) vi.getTag();
                            command_type = 19;
                            but.setBackgroundColor(Color.rgb(0, 255, 0));
                            if (jsonObj.optInt("user_mode") == 1 && !jsonObj.optBoolean("isfollowing")) {
                                ((Button) v).setText("REQUESTING");
                                if (!do_svr_action(85, vi, null,true)) {
                                    showMsg("process busy!");
                                }
                            }else if (!do_server_action(19, vi, null)) {
                                showMsg("process busy!");
                            }
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }else if(cmd == 300){
            // Dated event rows are rendered with cmd 100 in the EventDownload queue.
            Log.d("event", jo.toString());
            vi = LayoutInflater.from(context);
            view2 = vi.inflate(R.layout.recurring_event, null);
            view2.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
            insertEvent(jo, view2, 100);
        }else if(cmd == GET_VENUE_COMMITTEE){
            // Committee rows are rendered with cmd 150, which needs no background link.
            Log.d("committee", jo.toString());
            vi = LayoutInflater.from(context);
            view2 = vi.inflate(R.layout.recurring_event, null);
            view2.setLayoutParams(new ViewGroup.LayoutParams(viewWidth * 3, ViewGroup.LayoutParams.WRAP_CONTENT));
            insertEvent(jo, view2, 150);
        }
        return view2;
    }

    /**
     * For search 62 the raw result array is kept in softnetclass; onPostAction checks it before
     * posting message 62.
     */
    @Override
    protected void onPreAction(int cmd, View v,JSONArray jarray) {
        if(cmd == 62){
            softnetclass.jarray = jarray;
        }
    }

    /**
     * Runs when a command starts: list commands show the header spinner and bottom view, 100
     * creates the doctor strip, and banner, 300 and committee first call Clear and then show the
     * spinner.
     */
    @Override
    protected void onInitAction(int cmd, View obj, View orig) {
        if(cmd == VENUE_POST_LIST || cmd == VENUE_MENU_LIST || cmd == GET_VENUE_BOOKMARKS
                || cmd == GET_VENUE_MEMBERS || cmd == GET_VENUE_FOLLOWING){
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            if (BottomView != null)
                BottomView.setVisibility(View.VISIBLE);
        }else if(cmd == 100){
            // The strip is created only once, and later 100 requests add to the same hrl2.
            // Signed-in users get it inside the header's button row. Otherwise it goes in as the
            // third child of rl when rl has at least two children, or is appended at the end.
            if(nearby_view2 == null){
                TextView but;
                nearby_view2 = InsertNearby2();
                but = (TextView) nearby_view2.findViewById(R.id.id_nearby_tv);
                if(login_ok) {
                    LinearLayout linear = (LinearLayout) TitleView.findViewById(R.id.event_list_buttons0);
                    linear.addView(nearby_view2);
                }else {
                    if (nearby_view2 != null) {
                        if(BottomView != null) {
                            if (rl.getChildCount() > 1) {
                                rl.addView(nearby_view2, 2);
                            } else {
                                rl.addView(nearby_view2, rl.getChildCount());
                            }
                        }else{
                            if (rl.getChildCount() > 1) {
                                rl.addView(nearby_view2, 2);
                            }else {
                                rl.addView(nearby_view2, rl.getChildCount());
                            }
                        }
                    }
                }
            }
        }else if(cmd == GET_VENUE_BANNER || cmd == 300 || cmd == GET_VENUE_COMMITTEE){
            Clear();
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            if (BottomView != null)
                BottomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the horizontal strip and keeps its content layout in hrl2 and its scroller in
     * horizontalScrollView2. The new button is hidden but keeps a listener that, for signed-in
     * users with GPS or network location on, posts message 2000.
     */
    protected View InsertNearby2() {
        Log.d("actif","InsertNearby2");
        LayoutInflater vi = LayoutInflater.from(context);
        View view = vi.inflate(R.layout.horiz_view_venue, null);
        hrl2 = (LinearLayout) view.findViewById(R.id.shapeLayout);
        horizontalScrollView2 = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollView1);
        TextView but = (TextView) view.findViewById(R.id.id_nearby_tv);
        view.findViewById(R.id.new_button).setVisibility(View.GONE);
        view.findViewById(R.id.enable_auto_nearby).setVisibility(View.GONE);
        view.findViewById(R.id.new_button).setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       if(login_ok) {
                                           LocationManager lmanager =
                                                   (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                                           boolean gps_enabled = false;
                                           boolean network_enabled = false;
                                           try {
                                               // Each provider check has its own try, so a failure
                                               // on one leaves its flag false without skipping the
                                               // other.
                                               gps_enabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                           } catch (Exception ex) {
                                           }
                                           try {
                                               network_enabled = lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                                           } catch (Exception ex) {
                                           }
                                           if (!gps_enabled && !network_enabled) {
                                               showMsg("Please enable location services");
                                           } else {
                                               send_message(2000,null,null);
                                           }
                                       }else{
                                           showMsg("Please Register!");
                                       }
                                   }
                               }
        );
        but.setText("Specialist Listing:");
        return view;
    }

    /**
     * Runs after each command finishes and chains the load sequence; command_type is reset to 0 at
     * the end on every path.
     */
    @Override
    protected void onPostAction(int cmd, final View vi, boolean error){
        if(cmd == 1){
        }else if(cmd == GET_VENUE_PROFILE) {
            // get_profile lets this chain run once. With doc_stat_enabled 1, the doctor strip
            // (100) loads first and its own completion requests next_cmd. Otherwise next_cmd is
            // requested directly, with list_type and last_index reset so the list starts fresh.
            if(opengl_enabled && !get_profile){
                get_profile = true;
                if(doc_stat_enabled == 1){
                    TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                    if(!do_server_action(100,null,null)){
                        showMsg("process busy!");
                    }
                }else{
                    bfirst_loaded = false;
                    list_type = next_cmd;
                    last_index = -1;
                    TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    if(!do_server_action(next_cmd,null,null)){
                        showMsg("process busy!");
                    }
                }
            }
        }else if(cmd == VENUE_POST_LIST){
            send_message(VENUE_POST_LIST,101,null);
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            if (BottomView != null)
                BottomView.setVisibility(View.GONE);
            // bot_scroll becomes true after post, menu, bookmark, member and following lists, and
            // false after banner, 300 and committee loads.
            bot_scroll = true;
        }else if(cmd == VENUE_MENU_LIST || cmd == GET_VENUE_BOOKMARKS || cmd == GET_VENUE_MEMBERS || cmd == GET_VENUE_FOLLOWING){
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            if (BottomView != null)
                BottomView.setVisibility(View.GONE);
            bot_scroll = true;
        }else if(cmd == 62){
            if(softnetclass.jarray != null) {
                send_message(62, vi, null);
            }
        }else if(cmd == GET_VENUE_BANNER || cmd == 300 || cmd == GET_VENUE_COMMITTEE){
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            if (BottomView != null)
                BottomView.setVisibility(View.GONE);
            bot_scroll = false;
        }else if(cmd == 100){
            // Doctor strip done: the list state is reset and next_cmd is requested, the last step
            // of the profile chain.
            bfirst_loaded = false;
            list_type = next_cmd;
            last_index = -1;
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            if(!do_server_action(next_cmd,null,null)){
                showMsg("process busy!");
            }
        }else if(cmd == 101){
            showMsg("Saved!");
        }else {
            // Other commands: last_index is reset, the spinner hidden, and the base class handles
            // the rest.
            last_index = -1;
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            super.onPostAction(cmd,vi,error);
        }
        command_type = 0;
    }

    /**
     * Every fix is stored, but only the first one while location_changed_loaded is false resets
     * the load flags and calls firstLoad; firstload_cond can pass from then on once venue_id is
     * set.
     */
    @Override
    public void LocationChanged(final Location mCurrentLocation) {
        this.mCurrentLocation = mCurrentLocation;
        Log.d("ws","LocationChanged");
        if (!location_changed_loaded) {
            // The flag is set first, so later fixes only update mCurrentLocation.
            location_changed_loaded = true;
            bfirst_loaded = false;
            data_loaded = false;
            Log.d("ws","LocationChanged.1");
            firstLoad();
            Log.d("ws","LocationChanged.2");
        }
    }

    /**
     * Opens directions to lat,lng, first in the maps app's own activity, then in any app that
     * handles the URL, and otherwise shows a message. Locale.ENGLISH keeps a dot as the decimal
     * separator, so 3.1, 101.6 becomes daddr=3.100000,101.600000 ().
     */
    public void NavigateRoute(double lat, double lng) {
        String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?&daddr=%f,%f (%s)", lat, lng, "");
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try
        {
            context.startActivity(intent);
        }
        catch(ActivityNotFoundException ex)
        {
            try
            {
                Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(unrestrictedIntent);
            }
            catch(ActivityNotFoundException innerEx)
            {
                Toast.makeText(context, "Please install a maps application", Toast.LENGTH_LONG).show();
            }
        }

    }
    /**
     * Draws the first route of a directions reply on googleMap as 2 px blue geodesic segments, one
     * per pair of neighbouring points, so n points give n - 1 polylines and fewer than two draw
     * nothing. A reply without routes, overview_polyline or points is dropped without a message.
     */
    public void drawPath(final JSONObject json) {

        try {
            // Tranform the string into a json object
            final JSONArray routeArray = json.getJSONArray("routes");
            final JSONObject routes = routeArray.getJSONObject(0);
            final JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            final String encodedString = overviewPolylines.getString("points");
            final List<LatLng> list = decodePoly(encodedString);

            for (int z = 0; z<list.size()-1;z++) {
                final LatLng src = list.get(z);
                final LatLng dest = list.get(z+1);
                googleMap.addPolyline(new PolylineOptions()
                        .add(new LatLng(src.latitude, src.longitude),
                                new LatLng(dest.latitude, dest.longitude))
                        .width(2).color(Color.BLUE).geodesic(true));
            }


        } catch (final JSONException e) {

        }
    }
    // Decodes a Google encoded polyline into its points
    private List<LatLng> decodePoly(final String encodedMap) {
        // Each coordinate is a delta from the previous point, stored as 5-bit groups in characters
        // offset by 63, with 0x20 set while more groups follow. In "A@", A decodes to 2, giving
        // +1, and @ to 1, giving -1, so the point is 0.00001, -0.00001 after dividing by 1E5.
        // Latitude and longitude alternate, so the string must hold whole pairs.
        int index = 0;
        final int len = encodedMap.length();
        int lat = 0, lng = 0;

        final List<LatLng> decoded = new ArrayList<>();

        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                b = encodedMap.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit is the sign: even results halve (4 gives 2), odd ones give the
            // complement of the half (3 gives ~1 = -2).
            final int dLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dLat;

            shift = 0;
            result = 0;
            do {
                b = encodedMap.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            final int dLng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dLng;

            final LatLng p = new LatLng((lat / 1E5),( lng / 1E5));
            decoded.add(p);

        }
        return decoded;
    }
    /**
     * Builds a directions request; 3.1,101.6 to 3.2,101.7 gives
     * origin=3.1,101.6&destination=3.2,101.7 followed by the fixed driving, alternatives and
     * sensor options.
     */
    public String makeURL (double sourcelat, double sourcelog, double destlat, double destlog ){
        final StringBuilder urlString = new StringBuilder();

        urlString.append("https://maps.googleapis.com/maps/api/directions/json?" );
        urlString.append("origin=");
        urlString.append(Double.toString(sourcelat));
        urlString.append(",");
        urlString
                .append(Double.toString(sourcelog));
        urlString.append("&destination=");
        urlString
                .append(Double.toString(destlat));
        urlString.append(",");
        urlString.append(Double
                .toString(destlog));
        urlString.append("&sensor=false&mode=driving&alternatives=true");
        return urlString.toString();
    }

    /**
     * For the five list commands, id_2 is read from jo's id, and the result becomes true when mode
     * is 0 or 1. Otherwise, or when jo has no integer id, local_reload is returned unchanged.
     */
    @Override
    protected boolean onPreprocess(int cmd,View view,JSONObject jo,boolean local_reload){
        boolean bfirst = local_reload;
        if(cmd == VENUE_POST_LIST || cmd == VENUE_MENU_LIST || cmd == GET_VENUE_FOLLOWING
                || cmd == GET_VENUE_BOOKMARKS || cmd == GET_VENUE_MEMBERS) {
            try {
                id_2 = jo.getInt("id");
                if(mode == 0) {
                    if(!bfirst){
                        bfirst = true;
                    }
                }
                if( mode == 1) {
                    if(!bfirst){
                        bfirst = true;
                    }
                }
            } catch (JSONException e) {

            }

        }
        return bfirst;
    }
    /**
     * True only when both crop flags are true.
     */
    private boolean checkSize(boolean bgl_crop_left,boolean bgl_crop_top) {
        boolean result = false;
        if(bgl_crop_left && bgl_crop_top)
            result = true;
        return result;
    }

    /**
     * From here on, the methods do nothing in this class and return null where a value is needed;
     * a subclass can override them to fill the header, map, lists or status editing.
     */
    public void InitNavigateEvent(){
    }

    protected void InsertItem_Spesific(int cmd, AQuery aq, JSONArray jarray,int index){
    }

    View InsertMapLayer(){
        return null;
    }

    public void InsertUserInput(final JSONObject jo) {
    }

    protected View create_open_gl_view() { return null;}

    protected void insertLayerList1(final JSONArray jarray,final int count){
    }

    protected void setCustomView(AQuery aq,JSONObject obj){
    }

    protected void setMemberStatus(final View obj){
    }

    /**
     * Called after profile, bookmark and follow replies with the updated venue JSON.
     */
    void update_venue_info(JSONObject json){}

    /**
     * Fetches a directions reply for the two points off the UI thread; onPostExecute then draws it
     * on the UI thread, and a null reply draws nothing.
     */
    public class getRoute extends AsyncTask<Context, Void, JSONObject> {
        double sourcelat;
        double sourcelog;
        double destlat;
        double destlog;
        getRoute(double sourcelat, double sourcelog, double destlat, double destlog){
            this.sourcelat=sourcelat;
            this.sourcelog=sourcelog;
            this.destlat=destlat;
            this.destlog=destlog;
        }
        @Override
        protected JSONObject doInBackground(Context... urls) {
            String url = makeURL(sourcelat,sourcelog,destlat,destlog);
            Log.d("WS", url);
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            JSONObject json = JSONfunctions.getJSONObjectfromURL(url);
            return json;

        }
        @Override
        protected void onPostExecute(final JSONObject json) {
            if(json!=null){
                drawPath(json);
            }

        }
    }

    // Renders event images one at a time; further requests wait in the queue
    class EventDownload {
        /**
         * Own busy flag, separate from the page's bloading: true from the start of a render until
         * the queue is empty again.
         */
        public boolean bloading = false;
        /**
         * Pending renders in order; element 0 is the one in progress, removed by
         * GetRecurringEvent.onPostExecute when it ends.
         */
        public Vector<ActifQueue> v = new Vector<>();
        /**
         * Fair lock guarding the queue and flag between the places that add, start and remove
         * requests.
         */
        public final Lock _mutex = new ReentrantLock(true);
        protected Context context;

        EventDownload(final Context context) {
            this.context = context;
        }

        /**
         * Starts the head of the queue without removing it; it is called after the finished head
         * has been removed.
         */
        void run() {
            _mutex.lock();
            if (v.size() > 0) {
                ActifQueue queue = v.elementAt(0);
                bloading = true;
                new GetRecurringEvent(context, queue.view, (JSONObject) queue.obj, queue.cmd).execute();
            }
            _mutex.unlock();
        }

        /**
         * When idle, the request becomes the head and starts at once; while busy, it is only
         * appended and waits for the chain in onPostExecute. Three calls in a row start the first
         * and leave two waiting.
         */
        void insert_get(final View ll, final JSONObject jso, int cmd) {
            if (!bloading) {
                ActifQueue queue = new ActifQueue(cmd, jso, ll);
                _mutex.lock();
                bloading = true;
                v.add(queue);
                _mutex.unlock();
                new GetRecurringEvent(context, ll, jso, cmd).execute();
            } else {
                ActifQueue queue = new ActifQueue(cmd, jso, ll);
                _mutex.lock();
                v.add(queue);
                _mutex.unlock();
            }
        }
    }

    /**
     * Renders one card image in the background, fills the card on the UI thread, then advances the
     * EventDownload queue.
     */
    public class GetRecurringEvent extends AsyncTask<Void, Void, Bitmap> {
        boolean same_venue = true;
        Context context;
        JSONObject jso;
        int cmd;
        DrawEvent drawEvent;
        View ll;

        public GetRecurringEvent(Context mContext, View ll, JSONObject jso, int cmd) {
            context = mContext;
            this.jso = jso;
            this.cmd = cmd;
            drawEvent = new DrawEvent(mContext, jso, cmd);
            // Dated events and banners use the background link that insertEvent copied into jso;
            // committee cards draw without one.
            if (cmd == 100 || cmd == 200) {
                drawEvent.mUri = jso.optString("back_gnd_link");
                Log.d("recurring", drawEvent.mUri);
            }
            this.ll = ll;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("committee", "cmd:" + cmd);
            Bitmap bitmap = null;
            if (cmd == 100 || cmd == 200) {
                bitmap = drawEvent.getbitmap();
            } else if (cmd == 150) {
                // Committee cards start from a blank 712 by 204 ARGB bitmap that drawCommitte
                // paints on.
                Bitmap base = Bitmap.createBitmap(712, 204, Bitmap.Config.ARGB_8888);
                bitmap = drawEvent.drawCommitte(base);
            }
            if (bitmap != null) {
                // The width is fitted to the card less 12 px and the height follows the aspect
                // ratio: viewWidth 360 gives 1068, so a 712 by 204 base becomes 1068 by 306.
                double ratio = (double) bitmap.getWidth() / bitmap.getHeight();
                double targetWidth = viewWidth * 3 - 12;
                Bitmap resized = getResizedBitmap2(bitmap, (int) targetWidth, (int) (targetWidth / ratio));
                if (resized != bitmap)
                    bitmap.recycle();
                // Event text is drawn over the resized background for 100 and 200; committee
                // images are used as resized.
                Bitmap result = (cmd == 100 || cmd == 200) ? drawEvent.drawEvent(resized, jso) : resized;
                Log.d("recurring", "ok:" + drawEvent.mUri);
                return result;
            }
            Log.d("recurring", "failed:" + drawEvent.mUri);
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                if (cmd == 150) {
                    ((ImageView) ll.findViewById(R.id.back_img)).setImageBitmap(bitmap);
                    TextView distance = (TextView) ll.findViewById(R.id.venue_distance);
                    if (same_venue) {
                        distance.setVisibility(View.GONE);
                    }
                    ll.findViewById(R.id.venue_name).setVisibility(View.GONE);
                    ll.findViewById(R.id.id_venue_more).setVisibility(View.GONE);
                    ll.findViewById(R.id.id_share_event).setVisibility(View.GONE);
                    Log.d("committee", "done here...");
                } else if (cmd == 100 || cmd == 200) {
                    ((ImageView) ll.findViewById(R.id.back_img)).setImageBitmap(bitmap);
                    ((TextView) ll.findViewById(R.id.venue_name)).setText(jso.optString("venue_name"));
                    TextView distance = (TextView) ll.findViewById(R.id.venue_distance);
                    // Distance with two decimals, so 3.14159 shows 3.14km; it stays hidden while
                    // same_venue is true.
                    distance.setText(String.format("%.2fkm", jso.optDouble("distance")));
                    ll.setTag(jso);
                    if (same_venue) {
                        distance.setVisibility(View.GONE);
                    }
                    Button more = (Button) ll.findViewById(R.id.id_venue_more);
                    if (same_venue) {
                        more.setVisibility(View.GONE);
                    }
                    more.setTag(ll);
                    more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Button, card, then event JSON: opens that venue's page, with editing
                            // allowed unless public_status is PUBLIC.
                            JSONObject jo = (JSONObject) ((View) v.getTag()).getTag();
                            Intent intent = new Intent(context, CafeActivity.class);
                            intent.putExtra("userid", userid);
                            intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));
                            if (!jo.optString("public_status").equals("PUBLIC")) {
                                intent.putExtra("edit_enabled", true);
                            }
                            intent.putExtra("venueid", jo.optString("venueid"));
                            context.startActivity(intent);
                        }
                    });
                    Button share = (Button) ll.findViewById(R.id.id_share_event);
                    share.setTag(ll);
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Renders the card's event_frame into a bitmap, replaces any earlier
                            // share file in the external path with a PNG of it, and opens it full
                            // screen with the share extras. A write failure skips that screen
                            // without a message, and the bitmap is recycled afterwards.
                            View frame = ((View) v.getTag()).findViewById(R.id.event_frame);
                            Bitmap viewBitmap = getViewBitmap(frame);
                            if (viewBitmap != null) {
                                File dir = BravivexApplication.get_external_path();
                                File file = new File(dir, "quran_share.png");
                                if (file.exists()) {
                                    file.delete();
                                }
                                try {
                                    FileOutputStream stream = new FileOutputStream(file);
                                    viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    stream.flush();
                                    stream.close();
                                    Log.d("save", file.getAbsolutePath());
                                    Intent intent = new Intent(context, ViewImageFull.class);
                                    intent.putExtra("url_link", file.getAbsolutePath());
                                    intent.putExtra("whatsapp_only", true);
                                    intent.putExtra("userid", userid);
                                    context.startActivity(intent);
                                } catch (IOException e) {
                                }
                                viewBitmap.recycle();
                            }
                        }
                    });
                }
            }
            // Drop the finished request and start the next queued one
            eventDownload._mutex.lock();
            // The queue advances after every render, with or without a bitmap, so one failed image
            // does not stall later cards.
            eventDownload.v.remove(0);
            eventDownload._mutex.unlock();
            if (eventDownload.v.size() > 0) {
                eventDownload.run();
            } else {
                eventDownload._mutex.lock();
                eventDownload.bloading = false;
                eventDownload._mutex.unlock();
            }
        }

        /**
         * Measures and lays out v at its current size, then draws it into a new ARGB bitmap of
         * that size. v must already have a nonzero width and height, since createBitmap rejects
         * zero sizes.
         */
        public Bitmap getViewBitmap(View v) {
            int width = v.getWidth();
            int height = v.getHeight();
            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bitmap));
            return bitmap;
        }
    }

}
