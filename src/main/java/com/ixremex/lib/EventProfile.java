/*
 * Shows one event's profile as a scrolling screen: a header describing the event and its venue,
 * then a timeline of posts, all fetched from sc_functions.php on nearby_svr. init_cmd is 27, and
 * firstload_cond lets the first load run only once eventid and a location fix are both set. The
 * reply to command 27 fills the header through InsertItems and update_header, and onPostAction
 * then sends command 5 to fetch the timeline. getUrl turns each command number into a request,
 * InsertLayer builds each timeline row, and InsertItems applies later edit, delete and rating
 * replies to views already on screen. Inherited fields such as mode, id_2, list_type, last_index,
 * bloading and data_loaded carry state between these steps, and ll_but remembers which header tab
 * is highlighted.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the scroller's hooks (first-load condition, title view, URL building, row building and
 * reply handling) with the behaviour for a single event.
 */
public class EventProfile extends genericScroller{
    /**
     * Stays null until a caller sets it. firstload_cond blocks the first load while it is null,
     * and commands 27, 5 and 7 send it as the eventid parameter.
     */
    public String eventid=null;
    /**
     * Sent only as the country_code parameter of command 27.
     */
    public String countrycode="MY";
    /**
     * The header tab button that is currently highlighted. Every code path that selects a tab
     * first resets the previous one to the transparent background and then highlights the new one,
     * so at most one tab stays highlighted.
     */
    private Button ll_but = null;
    private View lview=null;
    /**
     * Command number last used by a like button press.
     */
    private int command_id=0;
    /**
     * Path segment placed between nearby_svr and /sc_functions.php in every URL that getUrl
     * builds.
     */
    public String site="apps";
    private String tag="eventProfile";

    /**
     * Looks up the scroll view and the big_frame container inside mview and passes them to the
     * superclass, so mview must be a layout that contains both ids. init_cmd is set to 27, the
     * command that getUrl maps to the event profile request.
     */
    public EventProfile(Context scontext, View mview,String auserid,String nearby_svr) {
        super(scontext, mview,(MyScrollView) mview.findViewById(R.id.fragment_scroll_id),
                (LinearLayout) mview.findViewById(R.id.big_frame),auserid,nearby_svr);
        init_cmd=27;
    }


    @Override
    protected boolean firstload_cond() {
        // True only when nothing has loaded yet, no request is in flight, an event has been chosen
        // and a location fix exists. The location check matters because getUrl case 27 reads the
        // latitude and longitude of mCurrentLocation.
        return !bfirst_loaded && !bloading && eventid!=null && mCurrentLocation!=null;
    }

    @Override
    public void LocationChanged(Location mLocation){
        mCurrentLocation=mLocation;
        // Only the first fix starts a load. location_changed_loaded stops later fixes from
        // restarting it, but they still replace mCurrentLocation, which later requests send as lat
        // and lng.
        if(!location_changed_loaded) {
            location_changed_loaded=true;
            // bfirst_loaded is cleared so that firstload_cond can pass. data_loaded is cleared so
            // that like buttons ignore taps until data arrives again.
            bfirst_loaded = false;
            data_loaded = false;
            firstLoad();
        }
    }
    /**
     * Sends command 17 for the row held in mview. getUrl reads that view's tag as a JSONObject
     * holding eventid and post_ID, and the location must already be known. A false return from
     * do_server_action is reported as busy; otherwise "Wait..." is shown.
     */
    public void update_event(View mview){
        if(!do_server_action(17, mview, null)){
            showMsg("process busy!");
        }else{showMsg("Wait...");}
    }
    /**
     * Same as update_event but with command 18, which getUrl turns into function 34, keyed by the
     * tag's venueid and post_ID.
     */
    public void update_event_by_venue(View mview){
        if(!do_server_action(18, mview, null)){
            showMsg("process busy!");
        }else{showMsg("Wait...");}
    }

    @Override
    public View InsertTitle(){
        // Inflated without a parent and returned to the superclass as the header layout for the
        // event.
        LayoutInflater li = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.event_item_layout, null);
    }
    @Override
    protected String getUrl(int cmd, View obj) {
        String url = null;
        switch(cmd) {
            // Event profile load, the init_cmd. It needs eventid and mCurrentLocation, and
            // firstload_cond guarantees both for the first load.
            case 27:
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(27);
                querystr += "&userid=" + userid;
                querystr += "&eventid=" + eventid;
                querystr += "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                querystr += "&country_code=" + countrycode;
            break;
            // Like toggle. The flag sent is the opposite of the row's current islike, so a liked
            // post (islike true) sends like=0 and an unliked one sends like=1.
            case 1: {
                JSONObject jsonObj = (JSONObject) obj.getTag();
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(1);
                querystr += "&userid=" + userid;
                querystr += "&post_id=" + jsonObj.optString("post_ID");
                querystr += "&like=" + (jsonObj.optBoolean("islike") ? "0" : "1");
            }
            break;
            // Mapped to function 8 and keyed only by post_ID. The matching InsertItems case 2
            // removes the row view when the reply is handled.
            case 2:
                JSONObject tag = (JSONObject) obj.getTag();
                // A view without a JSON tag stops the request here. querystr is not rewritten on
                // this path, so it keeps whatever the previous command wrote.
                if (tag == null){
                    Log.d(this.tag, "jsonObj=null");
                    return null;
                }
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(8);
                querystr += "&userid=" + userid;
                querystr += "&post_id=" + tag.optString("post_ID");
            break;
            // Post edit (function 9). Title and content are free text, so they are URL-encoded to
            // keep characters such as & or = from splitting the query string.
            case 3:{
                JSONObject jsonObj = (JSONObject) obj.getTag();
                if (jsonObj == null) {
                    Log.d(this.tag, "jsonObj=null");
                    return null;
                }
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(9);
                querystr+="&userid="+userid+"&post_id="+jsonObj.optString("post_ID");
                // Every Java runtime must support UTF-8, so this empty catch is not expected to
                // run. If it did, the query would end after post_ID.
                try {
                    String post_title=URLEncoder.encode(jsonObj.optString("post_title"),"UTF-8");
                    querystr+="&post_title="+post_title;
                    String post_content=URLEncoder.encode(jsonObj.optString("post_content"),"UTF-8");
                    querystr+="&post_content="+post_content;
                }catch(UnsupportedEncodingException e){

                }
            }
            break;
            // Rating request (function 10). Both eventid and set_rating come from the row's tag,
            // not from the eventid field, so the caller must put set_rating on the tag before
            // sending.
            case 4:{
                JSONObject jsonObj = (JSONObject) obj.getTag();
                if (jsonObj == null){
                    Log.d(this.tag, "jsonObj=null");
                    return null;
                }
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(10);
                querystr+="&userid="+userid+"&eventid="+jsonObj.optString("eventid")+
                "&set_rating="+jsonObj.optString("set_rating");
            }
            break;
            // Timeline page request (function 28). mode and id_2 are superclass fields, and
            // onPreprocess refreshes id_2 from the id of each item it processes, so each request
            // carries the most recent one.
            case 5:
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(28);
                querystr += "&userid=" + userid;
                querystr += "&eventid="+eventid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
                querystr +="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            break;
            // Menu edit (function 30). The tag's menuid is sent under the eventid parameter, and
            // the *_temp fields supply the values.
            case 6: {
                JSONObject jsonObj = (JSONObject) obj.getTag();
                if (jsonObj == null) {
                    return null;
                }
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(30);
                querystr += "&userid=" + userid;
                querystr += "&eventid=" + jsonObj.optString("menuid");
                // The three free-text fields are URL-encoded, while menu_type and price_unit are
                // appended as they are.
                try {
                    String menu_name = URLEncoder.encode(jsonObj.optString("menu_name_temp"), "UTF-8");
                    querystr += "&menu_name=" + menu_name;
                    String menu_desc = URLEncoder.encode(jsonObj.optString("menu_desc_temp"), "UTF-8");
                    querystr += "&menu_desc=" + menu_desc;
                    String sub_category = URLEncoder.encode(jsonObj.optString("sub_category_temp"), "UTF-8");
                    querystr += "&sub_category=" + sub_category;
                    querystr += "&menu_type=" + jsonObj.optString("menu_type_temp");
                    querystr += "&price_unit=" + jsonObj.optString("price_unit_temp");
                }catch(UnsupportedEncodingException e){

                }
            }
            break;
            // Same parameters as case 5, sent to function 29 instead.
            case 7:
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(29);
                querystr += "&userid=" + userid;
                querystr += "&eventid="+eventid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
                querystr +="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            break;
            // Issued by update_event_by_venue. The view passed in must carry a JSONObject tag with
            // venueid and post_ID, and a location fix must exist.
            case 18:{
                JSONObject jsonObj = (JSONObject) obj.getTag();
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(34);
                querystr += "&userid=" + userid;
                querystr += "&venueid=" + jsonObj.optString("venueid")+"&post_ID="+jsonObj.optString("post_ID");
                querystr += "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            }
            break;
            // Issued by update_event. The view passed in must carry a JSONObject tag with eventid
            // and post_ID, and a location fix must exist.
            case 17:{
                JSONObject jsonObj = (JSONObject) obj.getTag();
                url=nearby_svr+site+"/sc_functions.php";
                querystr = "function_id="+String.valueOf(33);
                querystr += "&userid=" + userid;
                querystr += "&eventid=" + jsonObj.optString("eventid")+"&post_ID="+jsonObj.optString("post_ID");
                querystr += "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            }
            break;
        }
        return url;
    }
    /**
     * Turns two yyyy-MM-dd HH:mm:ss strings into a readable range: weekday, day and month name
     * with a 12-hour time, then the end part and the year. The prefEnglish preference picks
     * English or Malay names. An end that falls before the start is pulled back to the start. For
     * example, a start at 18:30 and an end at 21:00 on the same day give "Weekday, D Month 06:30pm
     * - 09:00pm" followed by the year.
     */
    String translate_event_date(String start_date,String end_date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fallback values used when parsing fails. If only end_date fails, the start uses the
        // parsed values while the end keeps these, and the clamp below may then pull the end back
        // to the start.
        int year=2017,month=8,day=1,hour=18,minute=30,year_end=2017,month_end=8,day_end=1,hour_end=18,minute_end=30;
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(simpleDateFormat.parse(start_date));
            year=c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so month indexes month_desc directly, and the debug
            // logs print this zero-based value.
            month=c.get(Calendar.MONTH);
            day=c.get(Calendar.DAY_OF_MONTH);
            hour=c.get(Calendar.HOUR_OF_DAY);
            minute=c.get(Calendar.MINUTE);
            c.setTime(simpleDateFormat.parse(end_date));
            year_end=c.get(Calendar.YEAR);
            month_end=c.get(Calendar.MONTH);
            day_end=c.get(Calendar.DAY_OF_MONTH);
            hour_end=c.get(Calendar.HOUR_OF_DAY);
            minute_end=c.get(Calendar.MINUTE);
        } catch (ParseException e) {}
        // Both weekday tables are in Sunday-first order to match Calendar.DAY_OF_WEEK, and the
        // month tables start at January to match the zero-based month.
        String ms_date_name[] = {"Ahad", "Isnin", "Selasa", "Rabu", "Khamis", "Jumaat", "Sabtu"};
        String date_name[] = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String ms_month_desc[] = {"Januari", "Februari", "Mac", "April", "Mei", "Jun", "Julai", "Ogos", "September", "Oktober", "November", "Disember"};
        String month_desc[] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        Log.d(tag,String.format("%04d-%02d-%02d %02d:%02d",year,month,day,hour,minute));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // English is used when the preference has never been set.
        boolean lang = sharedPref.getBoolean("prefEnglish", true);
        int day_of_week=0;
        if(!lang) {
            date_name=ms_date_name;
            month_desc=ms_month_desc;
        }
        Calendar date_start=Calendar.getInstance();
        date_start.set(year,month,day,hour,minute);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which is why date_name is indexed
        // with day_of_week - 1 below.
        day_of_week = date_start.get(Calendar.DAY_OF_WEEK);
        Calendar date_end=Calendar.getInstance();
        date_end.set(year_end,month_end,day_end,hour_end,minute_end);

        String am_pm = "am";
        // Hours 12 to 23 are pm, so noon shows as 12:xxpm.
        if (hour > 11) {
            am_pm = "pm";
        }
        // 12-hour clock value of the start hour
        int hour12 = hour;
        // Only hours above 12 are shifted, so 12 stays 12 and midnight stays 0. For example, 18
        // becomes 6 and prints as 06.
        if (hour > 12){
            hour12 = hour - 12;
        }
        // Start label in the form "Weekday, D Month". The day is printed without padding and the
        // year is not included.
        String date_start_str = date_name[day_of_week - 1] + ", " + day + " " + month_desc[month];
        // An end earlier than the start is replaced by the start's date and time, so the range
        // never runs backwards. The separate end fields are overwritten too, because the
        // formatting below reads them as well as date_end.
        if(date_end.compareTo(date_start)<0){
            hour_end=hour;
            date_end.set(year,month,day,hour_end,minute);
            Log.d(tag,"date end < date start");
            month_end=month;
            day_end=day;
            year_end=year;
            minute_end=minute;
        }
        // Read after the clamp, so the weekday reflects the corrected end.
        int day_of_week_end=date_end.get(Calendar.DAY_OF_WEEK);
        Log.d(tag,String.format("%04d-%02d-%02d %02d:%02d",year_end,month_end,day_end,hour_end,minute_end));
        String full_date = date_start_str + " " + String.format("%02d:%02d", hour12, minute) + am_pm;
        // The start year is shown only when the end falls in a different year; otherwise the year
        // appears once, at the end.
        if(year_end!=year) {
            full_date = date_start_str + " " + String.format("%02d:%02d", hour12, minute) + am_pm + " " + String.valueOf(year);
        }
        // A start of exactly midnight is treated as a date with no time, so the time part is
        // dropped. Because hour12 stays 12 at noon, this matches only midnight.
        if(hour12==0 && minute==0){
            full_date = date_start_str;
            if(year_end!=year) {
                full_date = date_start_str + " " + String.valueOf(year);
            }
        }
        am_pm = "am";
        if (hour_end > 11) {
            am_pm = "pm";
        }
        // hour_end is converted to 12-hour form in place. From here on, a comparison with the
        // start's 24-hour hour must use date_end's HOUR_OF_DAY instead, as the check further down
        // does.
        if (hour_end > 12) {
            hour_end -= 12;
        }
        String date_end_str=date_name[day_of_week_end - 1] + ", " + day_end + " " + month_desc[month_end];
        String end_date_full;
        // Different day labels: the end day is shown with its time, unless the end is exactly
        // midnight, and then the end year.
        if(!(date_start_str.equals(date_end_str))){
            if(hour_end==0 && minute_end==0){
                end_date_full = "- " + date_end_str + " " + String.valueOf(year_end);
            }else{
                end_date_full = "- " + date_end_str + " " + String.format("%02d:%02d", hour_end, minute_end) + am_pm + " " + String.valueOf(year_end);
            }
        }else if(hour_end==0 && minute_end==0){
            end_date_full=String.valueOf(year_end);
        }else if(hour==date_end.get(Calendar.HOUR_OF_DAY) && minute==minute_end){
            end_date_full=String.valueOf(year_end);
        }else{
            end_date_full = "- " + String.format("%02d:%02d", hour_end, minute_end) + am_pm + " " + String.valueOf(year_end);
        }
        if(end_date_full.length()>0){
            return full_date+" "+end_date_full;
        }
        return full_date;
    }

    /**
     * Fills the header from an event record: image, name, description, date range, venue distance
     * and name. It also wires the venue link, the timeline tab and the owner menu. It writes
     * through newView but also reaches TitleView directly, and InsertItems passes TitleView as
     * newView, so there both refer to the same header. Any JSONException, for example a missing
     * end_date, distance or cafe_name, ends the method early and leaves the later listeners unset.
     */
    void update_header(View newView,JSONObject jsonObj){
        try {
            // The record is kept as the view's tag so that code reading TitleView's tag, such as
            // InsertItems case 6, works on this same object.
            newView.setTag(jsonObj);
            AQuery aq_img = new AQuery(newView);
            // Memory and file caching are on with a target width of 200. Float.MAX_VALUE is
            // AQuery's ratio-preserve value, so the image keeps its own proportions.
            aq_img.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jsonObj.optString("url_link"), true, true, 200, 0, null, -1, Float.MAX_VALUE);
            aq_img.id(R.id.id_event_name).text(jsonObj.optString("event_name"));
            aq_img.id(R.id.id_event_desc).text(jsonObj.optString("event_desc"));
            aq_img.id(R.id.id_speakers).text("");
            String start_date=jsonObj.optString("start_date");
            aq_img.id(R.id.id_start_date).text(translate_event_date(start_date,jsonObj.getString("end_date")));
            aq_img.id(R.id.id_duration).text("");
            newView.findViewById(R.id.id_speakers).setVisibility(View.GONE);
            newView.findViewById(R.id.id_duration).setVisibility(View.GONE);
            ((ImageView) TitleView.findViewById(R.id.profile_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_timeline_list_grid_list_icon));
            ((ImageView) TitleView.findViewById(R.id.cafe_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_masjid_silhouette));
            ((AQuery) aq_img.id(R.id.cafe_away_id)).text(String.format("%.2fkm",jsonObj.getDouble("distance")));
            ((AQuery) aq_img.id(R.id.cafe_name)).text(jsonObj.getString("cafe_name"));
            // Tapping the venue name opens CafeActivity with coordinates parsed from the vlat and
            // vlng strings, and slat and slng are always 0.0 from here. A missing key stops the
            // launch without any message.
            final TextView titleView=(TextView) TitleView.findViewById(R.id.cafe_name);
            titleView.setTag(jsonObj);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jsonObj = (JSONObject) v.getTag();
                        Intent mIntent = new Intent(context, CafeActivity.class);
                        mIntent.putExtra("lat", Double.valueOf(jsonObj.getString("vlat")));
                        mIntent.putExtra("lng", Double.valueOf(jsonObj.getString("vlng")));
                        mIntent.putExtra("name", jsonObj.getString("cafe_name"));
                        mIntent.putExtra("url", jsonObj.getString("cafe_url_link"));
                        mIntent.putExtra("locality", jsonObj.getString("cafe_locality"));
                        mIntent.putExtra("city", jsonObj.getString("cafe_city"));
                        mIntent.putExtra("venue_type", "restaurant");
                        mIntent.putExtra("venue_status", jsonObj.getString("venue_status"));
                        mIntent.putExtra("slat", 0.0);
                        mIntent.putExtra("slng", 0.0);
                        mIntent.putExtra("userid", userid);
                        mIntent.putExtra("venueid", jsonObj.getString("venueid"));
                        context.startActivity(mIntent);
                    } catch (JSONException e) {
                    }
                }
            });

            // Timeline tab: clears the post list and reloads it from the start.
            Button ll_event=(Button)TitleView.findViewById(R.id.id_menu_timeline);
            ll_event.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mview) {
                    // Ignored while a request is in flight. Otherwise the list is cleared and
                    // paging is reset to list_type 5, mode 0 and last_index -1 before command 5 is
                    // sent, the same reset that onPostAction performs after the profile loads.
                    if (!bloading) {
                        Clear();
                        list_type = 5;
                        mode = 0;
                        last_index = -1;

                        // Moves the highlight from the previously selected tab to this one.
                        if (ll_but != null)
                            ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
                        ll_but = (Button) mview;
                        ll_but.setBackgroundResource(R.drawable.button_bg_highlight);

                        TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        // A false return means the scroller refused the request. The clear and
                        // reset above have already happened by then.
                        if (!do_server_action(list_type, null, null)) {
                            showMsg("process busy!");
                        }
                    }
                }
            });
            // The menu icon carries the header view as its tag and is hidden unless the event's
            // userid matches the signed-in user.
            final ImageView image_dots = (ImageView)TitleView.findViewById(R.id.menu_3dots_img);
            image_dots.setTag(TitleView);
            if(!jsonObj.optString("userid").equals(userid)) {
                image_dots.setVisibility(View.GONE);
            }
            image_dots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = (View) image_dots.getTag();
                    // Message 300 hands the header view to mHandler; nothing is sent while no
                    // handler is set.
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 300;
                        msg.obj = view;
                        mHandler.sendMessage(msg);
                    }
                }
            });
        }catch (JSONException e){

        }
    }
    /**
     * Applies one element of a server reply (jsonArr at index) to a view that already exists,
     * choosing by the command that produced it. Commands 5 and 7 go to the superclass, and 27, 17
     * and 18 rebuild the header. The other commands patch the row or the header tag in place. JSON
     * errors are caught inside each case and stop that case where they occur.
     */
    @Override
    protected void  InsertItems(int cmd,final View newView, JSONArray jsonArr, int index) {

        switch (cmd) {
            // Rating reply: the new myrating, rating and total_rating are stored in the row's tag.
            // Then the total and the average are shown, the average with two decimals, so 4.0
            // shows as 4.00.
            case 4:
                AQuery aq_title = new AQuery(newView);
                // The row's tag must be a JSONObject. put changes that same object, so any
                // listener that holds it sees the new values.
                JSONObject jsonObj = (JSONObject) newView.getTag();
                try {
                    jsonObj.put("myrating",jsonArr.getJSONObject(index).getDouble("myrating"));
                    jsonObj.put("rating",jsonArr.getJSONObject(index).getDouble("rating"));
                    jsonObj.put("total_rating",jsonArr.getJSONObject(index).getInt("total_rating"));
                    ((AQuery) aq_title.id(R.id.tv_total_rating)).text(jsonObj.getString("total_rating"));
                    ((AQuery) aq_title.id(R.id.tv_rating_value)).text(String.format("%.2f",jsonObj.getDouble("rating")));
                }catch (JSONException e){}
                break;
            // Edit reply: the caption is replaced from post_title.
            case 3:
                try {
                    String caption = jsonArr.getJSONObject(index).getString("post_title");
                    AQuery aq2 = new AQuery(newView);
                    ((AQuery) aq2.id(R.id.caption_id)).text(caption);
                    // The content block is shown only when the returned content is non-empty, and
                    // hidden otherwise.
                    if(jsonArr.getJSONObject(index).getString("post_content").length()>0){
                        newView.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
                        ((AQuery) aq2.id(R.id.content_txt)).text(jsonArr.getJSONObject(index).getString("post_content"));
                    }else{
                        newView.findViewById(R.id.content_id).setVisibility(View.GONE);
                    }
                }catch(JSONException e) {

                }
                break;
            case 5:
            case 7:
                super.InsertItems(cmd,newView, jsonArr, index);
            break;
            // These replies go to update_header, which re-renders the header and attaches new
            // listeners to it.
            case 27:
            case 17:
            case 18:
                try {
                    update_header(TitleView,jsonArr.getJSONObject(index));
                }catch(JSONException e) {

                }
            break;
            // The row view is removed from the inherited container rl; the reply's fields are not
            // read.
            case 2:
                rl.removeView(newView);
            break;
            // Only the header tag's fields are updated; no view text is changed by this case.
            case 6:
                AQuery aq_ = new AQuery(TitleView);
                try {
                    jsonObj = (JSONObject) TitleView.getTag();
                    jsonObj.put("event_name", jsonArr.getJSONObject(index).optString("event_name"));
                    jsonObj.put("menu_desc", jsonArr.getJSONObject(index).optString("menu_desc"));
                    jsonObj.put("speakers", jsonArr.getJSONObject(index).optString("speakers"));
                    jsonObj.put("start_date", jsonArr.getJSONObject(index).optString("start_date"));
                    jsonObj.put("duration", jsonArr.getJSONObject(index).optString("duration"));
                } catch(JSONException e){}
                break;
        }
    }
    /**
     * Builds the view for one list item. Only command 5, the event timeline, produces a view, and
     * other commands return null. The item's JSONObject becomes the tag of the row and of several
     * child views, so click handlers can read it back, and so can getUrl case 1 through the like
     * button.
     */
    @Override
    protected View InsertLayer(int cmd,final JSONObject jsonObj) {
        View convertView = null;
        switch (cmd) {
            case 5:
                try {
                    LayoutInflater li = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                    convertView = li.inflate(R.layout.news_layout, null);
                    // Sections of the shared news layout that this row does not use by default are
                    // hidden first.
                    convertView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
                    convertView.findViewById(R.id.profile_venue).setVisibility(View.GONE);
                    convertView.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
                    convertView.findViewById(R.id.profile_menu).setVisibility(View.GONE);
                    convertView.findViewById(R.id.profile_event).setVisibility(View.GONE);
                    convertView.setTag(jsonObj);
                    String profile_url = jsonObj.getString("profile_url");
                    String post_title = jsonObj.getString("post_title");
                    final int ID;
                    // keyid is an inherited key name; ID is used only in the debug logs below.
                    ID = jsonObj.getInt(keyid);
                    AQuery aq = new AQuery(convertView);
                    // lapse arrives as a string of seconds and is reduced to the largest fitting
                    // unit, rounding up at each step. For example, 4000 seconds gives 4000/60 =
                    // 66.7, rounded up to 67 minutes; 67 > 60, so 67/60 = 1.12, rounded up to 2
                    // hours, shown as 2h. 45 seconds stays "45 seconds".
                    double lapse = Double.valueOf(jsonObj.getString("lapse"));
                    String lapse_unit = " seconds";
                    if (lapse > 60.0) {
                        lapse=(double)Math.ceil(lapse/60);
                        lapse_unit = "m";
                        if(lapse>60.0){
                            lapse=(double)Math.ceil(lapse/60);
                            lapse_unit = "h";
                            if(lapse>24.0){
                                lapse_unit="d";
                                lapse=(double)Math.ceil(lapse/24);
                            }
                        }
                    }
                    String url_link=jsonObj.getString("url_link");
                    Log.d(tag,"new_url_link"+url_link);
                    // The comment count button opens PostActivity for this post; optInt gives 0
                    // when post_ID is missing.
                    final Button buttonComment = (Button) convertView.findViewById(R.id.count_comment);
                    buttonComment.setTag(jsonObj);
                    buttonComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            JSONObject jsonObj = (JSONObject) v.getTag();
                            Intent mIntent = new Intent(context, PostActivity.class);
                            mIntent.putExtra("post_ID", jsonObj.optInt("post_ID"));
                            mIntent.putExtra("userid", userid);
                            context.startActivity(mIntent);
                        }
                    });
                    Log.d(tag, "IDnews4.1=" + String.valueOf(ID));
                    // The like button's tag is the row view, not the JSON, because getUrl case 1
                    // reads the JSON from the tag of the view it is given.
                    final Button like_but = (Button) convertView.findViewById(R.id.id_like);
                    like_but.setTag(convertView);
                    like_but.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are ignored until data_loaded is set. The button turns green at
                            // once, before any reply arrives.
                            if (data_loaded) {
                                command_id = 1;
                                View view = (View) v.getTag();
                                like_but.setBackgroundColor(Color.rgb(0, 255, 0));
                                if (!do_server_action(command_id, view, null)) {
                                    showMsg("process busy!");
                                }
                            }
                        }
                    });
                    Log.d(tag, "IDnews4.2=" + String.valueOf(ID));
                    // The author's name opens UserProfileActivity, with edit set to true only when
                    // the author is the signed-in user.
                    TextView titleView = (TextView) convertView.findViewById(R.id.profile_name);
                    titleView.setTag(jsonObj);
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jsonObj = (JSONObject) v.getTag();
                            Intent mIntent = new Intent(context, UserProfileActivity.class);
                            try {
                                mIntent.putExtra("userid", userid);
                                mIntent.putExtra("profile_id", jsonObj.getString("userid"));
                                if (jsonObj.getString("userid").equals(userid))
                                    mIntent.putExtra("edit", true);
                                else
                                    mIntent.putExtra("edit", false);
                            } catch (JSONException e) {
                            }
                            context.startActivity(mIntent);
                        }
                    });
                    // The target user block appears only when target_id is non-empty; otherwise it
                    // is hidden and its fields are never read.
                    if (jsonObj.optString("target_id").equals("")) {
                        convertView.findViewById(R.id.target_profile).setVisibility(View.GONE);
                    } else {
                        aq.id(R.id.target_profile_img).progress(null).image(jsonObj.getString("target_url"), true, true, 200, 0, null, -1, Float.MAX_VALUE);
                        aq.id(R.id.target_profile_name).text(jsonObj.getString("target_nickname"));
                        aq.id(R.id.target_user_login).text("@" + jsonObj.getString("target_user_login"));
                    }
                    // Truncated to a whole number for display. After the rounding-up steps, this
                    // only changes a value still counted in seconds.
                    aq.id(R.id.lapse_id).text(String.valueOf((int) Math.floor(lapse)) + lapse_unit);
                    aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(url_link, true, true, 200, 0, null, -1, Float.MAX_VALUE);
                    aq.id(R.id.profile_img).progress(null).image(profile_url, true, true, 200, 0, null, -1, Float.MAX_VALUE);
                    aq.id(R.id.profile_name).text(jsonObj.getString("nickname"));
                    aq.id(R.id.user_login).text("@" + jsonObj.getString("user_login"));
                    aq.id(R.id.caption_id).text(post_title);
                    // Empty content hides the content block; a missing post_content key throws and
                    // lands in the JSONException handler.
                    if(jsonObj.getString("post_content").length()>0) {
                        aq.id(R.id.content_txt).text(jsonObj.getString("post_content"));
                    }else{
                        convertView.findViewById(R.id.content_id).setVisibility(View.GONE);
                    }
                    aq.id(R.id.count_like).text(jsonObj.getString("likes")+" likes");
                    final ImageView image_ = (ImageView) convertView.findViewById(R.id.news_image);
                    image_.setTag(jsonObj);
                    image_.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jsonObj = (JSONObject) v.getTag();
                            Intent mIntent = new Intent(context, PostActivity.class);
                            mIntent.putExtra("post_ID", jsonObj.optInt("post_ID"));
                            mIntent.putExtra("userid", userid);
                            context.startActivity(mIntent);
                        }
                    });
                    // The owner-only menu icon is hidden unless the post's userid matches the
                    // signed-in user.
                    final ImageView image_dots = (ImageView) convertView.findViewById(R.id.menu_3dots_img);
                    image_dots.setTag(convertView);
                    if(!jsonObj.optString("userid").equals(userid)) {
                        image_dots.setVisibility(View.GONE);
                    }
                    image_dots.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                    // The like count opens LikeActivity for this post.
                    final Button count_like = (Button) convertView.findViewById(R.id.count_like);
                    count_like.setTag(jsonObj);
                    count_like.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jsonObj = (JSONObject) v.getTag();

                            Intent mIntent = new Intent(context, LikeActivity.class);
                            try {
                                mIntent.putExtra("userid", userid);
                                mIntent.putExtra("post_ID", jsonObj.getInt("post_ID"));
                            } catch (JSONException e) {
                            }
                            context.startActivity(mIntent);
                        }
                    });
                    // islike is required. Its current value sets the like button's highlight, the
                    // same flag that getUrl case 1 inverts when the button is tapped.
                    if (jsonObj.getBoolean("islike")) {
                        like_but.setBackgroundResource(R.drawable.button_bg_highlight);
                    } else {
                        like_but.setBackgroundResource(R.drawable.button_bg_transparent);
                    }
                    aq.id(R.id.count_comment).text(jsonObj.getString("count") + " Comments");

                    convertView.findViewById(R.id.profile_event).setVisibility(View.GONE);
                    Log.d(tag, "IDnews4.5=" + String.valueOf(ID));
                    // When cafe is 1, the venue name, distance and link are filled in. When event
                    // is also 2, the event date, name and description are filled too. When cafe is
                    // not 1, both the venue and event sections are hidden.
                    if(jsonObj.getInt("cafe")==1) {
                        if(jsonObj.getInt("event")==2){
                            ((ImageView) convertView.findViewById(R.id.venue_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_timeline_list_grid_list_icon));
                            String start_date=jsonObj.optString("start_date");
                            aq.id(R.id.id_start_date).text(translate_event_date(start_date,jsonObj.getString("end_date")));
                            aq.id(R.id.id_event_name).text(jsonObj.getString("event_name"));
                            aq.id(R.id.id_event_desc).text(jsonObj.getString("event_desc"));
                            convertView.findViewById(R.id.id_speakers).setVisibility(View.GONE);
                            convertView.findViewById(R.id.id_duration).setVisibility(View.GONE);
                            final TextView titleView_event = (TextView) convertView.findViewById(R.id.id_event_name);
                            titleView_event.setTag(jsonObj);
                            titleView_event.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Requires a signed-in user (non-empty userid) before opening
                                    // EventActivity for the tapped event.
                                    if(userid.length()==0){
                                        showMsg("Please sign-in");
                                        return;
                                    }
                                    try {
                                        JSONObject jsonObj = (JSONObject) v.getTag();
                                        Intent mIntent = new Intent(context, EventActivity.class);
                                        mIntent.putExtra("eventid", jsonObj.getString("eventid"));
                                        mIntent.putExtra("userid", userid);
                                        mIntent.putExtra("venueid", jsonObj.getString("venueid"));
                                        context.startActivity(mIntent);
                                    } catch (JSONException e) {
                                    }
                                }
                            });
                            ImageView image_dots_rating = (ImageView)convertView.findViewById(R.id.menu_3dots_rating);
                            if(!jsonObj.optString("userid").equals(userid)) {
                                image_dots_rating.setVisibility(View.GONE);
                            }
                            image_dots_rating.setTag(convertView);
                            image_dots_rating.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    View view = (View) v.getTag();

                                }
                            });

                            ((ImageView) convertView.findViewById(R.id.venue_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_restaurant_icon));
                            aq.id(R.id.venue_away_id).text(String.format("%.2fkm",jsonObj.getDouble("distance")));
                            aq.id(R.id.venue_name).text(jsonObj.getString("cafe_name"));
                            // The venue name opens CafeActivity with the same extras as the
                            // header's venue link in update_header.
                            final TextView titleView2 = (TextView) convertView.findViewById(R.id.venue_name);
                            titleView2.setTag(jsonObj);
                            titleView2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject jsonObj = (JSONObject) v.getTag();
                                        Intent mIntent = new Intent(context, CafeActivity.class);
                                        mIntent.putExtra("lat", Double.valueOf(jsonObj.getString("vlat")));
                                        mIntent.putExtra("lng", Double.valueOf(jsonObj.getString("vlng")));
                                        mIntent.putExtra("name", jsonObj.getString("cafe_name"));
                                        mIntent.putExtra("url", jsonObj.getString("cafe_url_link"));
                                        mIntent.putExtra("locality", jsonObj.getString("cafe_locality"));
                                        mIntent.putExtra("city", jsonObj.getString("cafe_city"));
                                        mIntent.putExtra("venue_type", "restaurant");
                                        mIntent.putExtra("venue_status", jsonObj.getString("venue_status"));
                                        mIntent.putExtra("slat", 0.0);
                                        mIntent.putExtra("slng", 0.0);
                                        mIntent.putExtra("userid", userid);
                                        mIntent.putExtra("venueid", jsonObj.getString("venueid"));
                                        context.startActivity(mIntent);
                                    } catch (JSONException e) {
                                    }
                                }
                            });

                        }else {
                            ((LinearLayout) convertView.findViewById(R.id.profile_event)).setVisibility(View.GONE);
                            ((ImageView) convertView.findViewById(R.id.venue_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_restaurant_icon));
                            aq.id(R.id.venue_name).text(jsonObj.getString("cafe_name"));
                            aq.id(R.id.venue_away_id).text(String.format("%.2fkm",jsonObj.getDouble("distance")));
                            final TextView titleView2 = (TextView) convertView.findViewById(R.id.cafe_name);
                            titleView2.setTag(jsonObj);
                            titleView2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject jsonObj = (JSONObject) v.getTag();
                                        Intent mIntent = new Intent(context, CafeActivity.class);
                                        mIntent.putExtra("lat", Double.valueOf(jsonObj.getString("vlat")));
                                        mIntent.putExtra("lng", Double.valueOf(jsonObj.getString("vlng")));
                                        mIntent.putExtra("name", jsonObj.getString("cafe_name"));
                                        mIntent.putExtra("url", jsonObj.getString("cafe_url_link"));
                                        mIntent.putExtra("locality", jsonObj.getString("cafe_locality"));
                                        mIntent.putExtra("city", jsonObj.getString("cafe_city"));
                                        mIntent.putExtra("venue_type", "restaurant");
                                        mIntent.putExtra("venue_status", jsonObj.getString("venue_status"));
                                        mIntent.putExtra("slat", 0.0);
                                        mIntent.putExtra("slng", 0.0);
                                        mIntent.putExtra("userid", userid);
                                        mIntent.putExtra("venueid", jsonObj.getString("venueid"));
                                        context.startActivity(mIntent);
                                    } catch (JSONException e) {
                                    }
                                }
                            });

                        }
                    } else {
                        ((LinearLayout) convertView.findViewById(R.id.profile_venue)).setVisibility(View.GONE);
                        ((LinearLayout) convertView.findViewById(R.id.profile_event)).setVisibility(View.GONE);
                    }
                    Log.d(tag, "IDnews4.6=" + String.valueOf(ID));
                    Log.d(tag, "IDnews4.6=" + String.valueOf(ID));
                } catch (NullPointerException e) {
                    // A NullPointerException, such as from a view id missing in the layout, clears
                    // the whole list instead of adding a partial row.
                    Clear();
                } catch (JSONException e) {
                    // A JSONException is only logged; convertView is still returned with whatever
                    // was filled before the missing key.
                    Log.d(tag, "IDnews10=" + String.valueOf(0));
                }
                break;
        }
        return convertView;
    }
    /**
     * For timeline commands 5 and 7, stores the item's id in id_2, which getUrl sends as the id
     * parameter of the next 5 or 7 request. The flag returned is the incoming bgetNewFormat,
     * forced to true when mode is 0 or 1, so it can only stay false in other modes. A missing id
     * leaves both id_2 and the flag unchanged.
     */
    @Override
    protected boolean onPreprocess(int cmd, View view, JSONObject jsonObj,boolean bgetNewFormat) {
        switch(cmd) {
            case 5:
            case 7:
                try {
                    id_2 = jsonObj.getInt("id");
                    if(mode==0 && !bgetNewFormat) {
                        bgetNewFormat = true;
                    }
                    if(mode==1 && !bgetNewFormat) {
                        bgetNewFormat = true;
                    }
                }catch(JSONException e){}
            break;
        }
        return bgetNewFormat;
    }
    /**
     * Runs after a command's reply. After the profile load (27), it resets the timeline state,
     * highlights the timeline tab and sends command 5, so the header load is followed by a
     * timeline load. Other commands only make the header progress bar visible.
     */
    @Override
    protected void onPostAction(int cmd,View view,boolean err) {
        switch (cmd) {
            case 27:
                get_profile=true;
                bfirst_loaded=false;
                // Same reset as the timeline tab in update_header: list type 5, starting from
                // last_index -1 in mode 0.
                list_type = 5;
                last_index=-1;
                mode=0;
                if (ll_but != null)ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
                // The timeline tab becomes the highlighted one, so a later tab press clears its
                // highlight.
                ll_but=(Button)TitleView.findViewById(R.id.id_menu_timeline);
                ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
                if(TitleView!=null)TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                if (!do_server_action(list_type, null, null)) {
                    showMsg("process busy!");
                }
                break;
            default:
                if(TitleView!=null)TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                break;
        }
    }


}
