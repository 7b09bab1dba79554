/*
 * Drives a scrolling settings screen for one venue's signage clock, fetching data from one server
 * endpoint selected by function id (6 for the venue profile, 133 for solat parameters, 164 for
 * saving a setting). Each request first builds the shared querystr field and then calls an
 * inherited send method, so building and sending must happen back to back. The profile response
 * fills the scroll area with an options panel plus one image panel per image key present. When the
 * profile load finishes, the screen hides its title and requests the "Subuh" solat parameters,
 * whose rows are forwarded through send_message.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignageView extends baseScroller {
    public DatabaseHandler mOpenHelper;
    /**
     * site is a path segment placed between nearby_svr and the script name in getUrl.
     */
    protected String site = "apps", nearby_svr;
    public FileAsync fileAsync = null;

    /**
     * venueid starts empty and serves as both the local meta-data key and the server venue
     * parameter, so it must be set before the profile loads and the switches are wired.
     */
    public String venueid = "";
    public int tag = 0;
    private int cmd_id = 0;

    public SignageView(final Context contxt, View vw, String auserid, String server_url) {
        super(contxt, vw, (MyScrollView) vw.findViewById(R.id.fragment_scroll_id), (LinearLayout) vw.findViewById(R.id.big_frame), auserid, "id", true, true, true);
        top_scroll = false;
        bot_scroll = false;
        limit_bot_count = 0;
        // venue profile request
        init_cmd = 6;
        // getUrl appends "apps/sc_functions.php" to this with no separator, so server_url needs
        // its own trailing slash.
        nearby_svr = server_url;

        mOpenHelper = BravivexApplication.getHelper(contxt);
        fileAsync = new FileAsync(contxt, null);
    }

    @Override
    protected boolean firstload_cond() {
        return !bfirst_loaded && !bloading && userid != null;
    }

    public void get_venue_profile(final String venue_id) {
        querystr = "function_id=" + String.valueOf(6) + "&userid=" + userid + "&venue_id=" + venue_id;
        // The profile request always sends lat and lng as zero.
        querystr += "&lat=" + 0 + "&lng=" + 0;
        do_svr_action(6, null, null, true);
    }

    /**
     * Sends one setting to the server: meta_value is UTF-8 encoded and then Base64 encoded with
     * flags 0 before it goes into the query. cmd_id selects the setting, for example 3000 for the
     * imsak switch. The user sees "process busy!" when the send is refused and "Wait..." when it
     * is accepted.
     */
    public void save_signage_clock_theme(final String venue_id, final int cmd_id, final String meta_value) {
        byte[] data;
        try {
            this.cmd_id = cmd_id;
            data = OBase64.encode(meta_value.getBytes("UTF-8"), 0);
            querystr = "function_id=" + String.valueOf(164) + "&userid=" + userid + "&cmd_id=" + cmd_id + "&venueid=" + venue_id;
            String temp = new String(data, "UTF-8");
            querystr += "&meta_value=" + temp;
            if (!do_server_action(164, null, null))
                showMsg("process busy!");
            else
                showMsg("Wait...");
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    protected String getUrl(int fnc_id, View vw) {
        // solat parameters, device setting value and venue profile share one endpoint
        switch (fnc_id) {
            case 133:
            case 164:
            case 6:
                return nearby_svr + site + "/sc_functions.php";
        }
        return null;
    }

    /**
     * When a BottomView exists, new panels are inserted before rl's last child so that child stays
     * at the end. With 3 children the index is 2, so the new panel becomes third and the old third
     * moves to fourth. An empty rl, or no BottomView, appends at the end.
     */
    public void addLayerScrollView(View section_v) {
        if (section_v != null) {
            if (BottomView != null) {
                if (rl.getChildCount() > 0)
                    rl.addView(section_v, rl.getChildCount() - 1);
                else
                    rl.addView(section_v, rl.getChildCount());
            } else
                rl.addView(section_v, rl.getChildCount());
        }
    }


    /**
     * Reads the "<type>_fileloc" path and records it under the meta group "solat_file_" plus
     * venueid with name tag_type. For example, tag "Subuh" and type "iqamah" give "Subuh_iqamah".
     * It then asks fileAsync to fetch the file from the URL held in the type key.
     */
    void get_solat_file(final JSONObject jso, final String type, final String tag) {
        String filename;
        filename = jso.optString(type + "_fileloc");
        mOpenHelper.save_meta_data("solat_file_" + venueid, tag + "_" + type, filename);
        fileAsync.do_svr_action("solat_param", tag + "_" + type, jso.optString(type), filename, venueid + "_solat", "2017-01-01", false);
    }

    /**
     * Handles the five image keys in a fixed order and skips any key the object lacks.
     */
    void get_solat_files(final JSONObject jso, final String tag) {
        if (jso.has("backgnd")) get_solat_file(jso, "backgnd", tag);
        if (jso.has("prior_solat")) get_solat_file(jso, "prior_solat", tag);
        if (jso.has("during_azan")) get_solat_file(jso, "during_azan", tag);
        if (jso.has("iqamah")) get_solat_file(jso, "iqamah", tag);
        if (jso.has("solat")) get_solat_file(jso, "solat", tag);
    }

    /**
     * The server response arrives in InsertItems under case 133. tag becomes solat_type and flag
     * becomes the tag parameter.
     */
    public void get_solat_param(final String venue_id, final String tag, final int flag) {
        querystr = "function_id=" + String.valueOf(133) + "&userid=" + userid + "&deviceid=" + BravivexApplication.getDeviceID() + "&venue_id=" + venue_id;
        querystr += "&solat_type=" + tag + "&tag=" + flag + "&size=full";
        do_svr_action(133, null, null, true);
    }


    /**
     * Each switch's state is set before its listener is attached, so showing the stored state does
     * not send it back to the server. Stored values default to "1", and any other value leaves the
     * switch as the layout defines it.
     */
    void update_option(View section_v) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String value = mOpenHelper.get_meta_data(venueid, "imsak_enable", "1");
        Switch on_off = (Switch) section_v.findViewById(R.id.imsak_enabled);
        if (value.equals("1")) on_off.setChecked(true);
        on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    // Saves locally, then on the server, then notifies through send_message with 1
                    // for on and 0 for off, using the same command id.
                    mOpenHelper.save_meta_data(venueid, "imsak_enable", "1");
                    save_signage_clock_theme(venueid, 3000, "1");
                    send_message(3000, 1, 0, null);
                } else {
                    mOpenHelper.save_meta_data(venueid, "imsak_enable", "0");
                    save_signage_clock_theme(venueid, 3000, "0");
                    send_message(3000, 0, 0, null);
                }
            }
        });
        value = mOpenHelper.get_meta_data(venueid, "dhuha_enable", "1");
        Switch on_off2 = (Switch) section_v.findViewById(R.id.dhuha_enabled);
        if (value.equals("1")) on_off2.setChecked(true);
        on_off2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    mOpenHelper.save_meta_data(venueid, "dhuha_enable", "1");
                    save_signage_clock_theme(venueid, 3001, "1");
                    send_message(3001, 1, 0, null);
                } else {
                    mOpenHelper.save_meta_data(venueid, "dhuha_enable", "0");
                    save_signage_clock_theme(venueid, 3001, "0");
                    send_message(3001, 0, 0, null);
                }
            }
        });
        // The monitor switch has no stored state here and is only sent to the server, with no
        // local save and no message.
        Switch on_off3 = (Switch) section_v.findViewById(R.id.monitor_on_off);
        on_off3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    save_signage_clock_theme(venueid, 3002, "1");
                } else {
                    save_signage_clock_theme(venueid, 3002, "0");
                }
            }
        });
        Switch format_12_24 = (Switch) section_v.findViewById(R.id.format_12);
        String pref24hrFormat = "pref24hrFormat";
        // The preference defaults to 24-hour format, so the switch shows checked only when 24-hour
        // is turned off. Toggling it does not write this preference back.
        boolean hr_enable = sharedPref.getBoolean(pref24hrFormat, true);
        if (!hr_enable) {
            format_12_24.setChecked(true);
        }

        format_12_24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)  //setTime Format 12 Hours
                {
                    save_signage_clock_theme(venueid, 3004, "1");
                    send_message(3004, 1, 0, null);
                } else {
                    save_signage_clock_theme(venueid, 3004, "0");
                    send_message(3004, 0, 0, null);
                }
            }
        });

    }

    @Override
    protected void InsertItems(int fnc_id, final View view_tag, final JSONArray items, final int tag) {
        switch (fnc_id) {
            case 133:
                try {
                    // The solat row is passed on whole through send_message, with 0 in the first
                    // value slot.
                    JSONObject jso = items.getJSONObject(tag);
                    send_message(fnc_id, 0, 0, jso);
                } catch (JSONException e) {
                }
                break;
            case 6:
                try {
                    JSONObject jso = items.getJSONObject(tag);
                    Log.d("actif", "insert item get_Venue profile");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // The options panel is added first, so the image panels added later come after
                    // it in the scroll area.
                    View section_v = inflater.inflate(R.layout.signage_setting_option, null, false);
                    addLayerScrollView(section_v);
                    update_option(section_v);

                    if (jso.has("backgnd")) {
                        section_v = inflater.inflate(R.layout.signage_image, null, false);
                        AQuery aq = new AQuery(section_v);
                        Log.d("actif", "backgnd:" + jso.optString("backgnd"));
                        // AQuery loads the image with memory and file caching at a 300 px target
                        // width. Float.MAX_VALUE is its preserve-aspect-ratio value, and the
                        // progress view shows while the download runs.
                        aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jso.optString("backgnd"), true, true, 300, 0, null, -1, Float.MAX_VALUE);
                        addLayerScrollView(section_v);

                    }
                    if (jso.has("prior_solat")) {
                        section_v = inflater.inflate(R.layout.signage_image, null, false);
                        AQuery aq = new AQuery(section_v);
                        Log.d("actif", "prior_solat:" + jso.optString("prior_solat"));
                        aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jso.optString("prior_solat"), true, true, 300, 0, null, -1, Float.MAX_VALUE);
                        addLayerScrollView(section_v);

                    }

                    if (jso.has("during_azan")) {
                        section_v = inflater.inflate(R.layout.signage_image, null, false);
                        AQuery aq = new AQuery(section_v);
                        Log.d("actif", "during_azan:" + jso.optString("during_azan"));
                        aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jso.optString("during_azan"), true, true, 300, 0, null, -1, Float.MAX_VALUE);
                        addLayerScrollView(section_v);

                    }
                    if (jso.has("iqamah")) {
                        section_v = inflater.inflate(R.layout.signage_image, null, false);
                        AQuery aq = new AQuery(section_v);
                        Log.d("actif", "iqamah:" + jso.optString("iqamah"));
                        aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jso.optString("iqamah"), true, true, 300, 0, null, -1, Float.MAX_VALUE);
                        addLayerScrollView(section_v);

                    }
                    if (jso.has("solat")) {
                        section_v = inflater.inflate(R.layout.signage_image, null, false);
                        AQuery aq = new AQuery(section_v);
                        Log.d("actif", "solat:" + jso.optString("solat"));
                        aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jso.optString("solat"), true, true, 300, 0, null, -1, Float.MAX_VALUE);
                        addLayerScrollView(section_v);

                    }

                } catch (JSONException e) {
                }
                break;

        }
    }

    @Override
    protected void onPostAction(int fnc_id, final View vw, boolean b) {
        switch (fnc_id) {
            case 133:
                // After the solat request finishes, send_message is called with 1 in the slot that
                // InsertItems filled with 0 for each row.
                send_message(fnc_id, 1, 0, null);
                break;
            case 6:
                Log.d("actif", "PostAction get_Venue profile");
                if (TitleView != null) TitleView.setVisibility(View.GONE);

                // Sets the field tag to 1, then starts the first solat request for "Subuh" with
                // flag 1, so solat loading always follows a completed profile load.
                tag = 1;
                get_solat_param(venueid, "Subuh", 1);

                break;
        }
    }
}
