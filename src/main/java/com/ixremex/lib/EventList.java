/*
 * Shows a venue's events as a scrolling list on top of genericScroller. The constructor fixes a
 * timestamp for requests. InsertTitle adds five tabs that each clear the list and request a
 * different list type. getUrl turns a command number into the sc_functions.php URL and query
 * string, and InsertLayer inflates one card per event JSON object. Tab clicks, getUrl,
 * onPreprocess and onPostAction share the inherited state list_type, mode, id_2 and last_index: a
 * tab resets them, getUrl sends them, onPreprocess refills id_2 from results, and onPostAction
 * resets last_index and hides the header spinner. Commands 36 and 37 carry a venue admin request,
 * and InsertItems relabels its button from the returned member_status.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * site is appended directly after nearby_svr with no separator added, and venueid is sent with
 * every list request and also gates firstload_cond.
 */
public class EventList extends genericScroller {
    public String country_code = "";



    /**
     * The current date and time are captured once in the constructor and read only there;
     * InsertLayer declares locals with the same names for each event's start.
     */
    private int ayear,amonth,aday,ahour,amin;
    /**
     * dialogClickListener reads this view: it must contain a venue_contact EditText, and its tag
     * must be the card View whose own tag is the venue JSONObject.
     */
    private View lview = null;
    /**
     * Holds the last result array delivered for list types 105 and 114; other commands leave it as
     * it was.
     */
    private JSONArray json = null;
    /**
     * Points to the highlighted tab: each tab click turns it back to darkergreen and colours the
     * tapped tab darkmidgreen, and onPostAction falls back to the future tab when it is null.
     */
    private LinearLayout ll_linear = null;
    /**
     * Sent as the date parameter of every list command; it is set once at construction and not
     * refreshed on later loads.
     */
    private String adate;

    public String site = "";
    public String venueid = "";
    /**
     * When false, every card gets a long-click listener; when true, only cards whose event_status
     * is FORAPPROVAL, DRAFT or INACTIVE get one.
     */
    public boolean readony = false;

    /**
     * Ordered Monday first, index 0 to 6, to match the Calendar mapping in InsertLayer, where
     * Sunday lands on index 6.
     */
    protected String[] DayName = {"Isnin", "Selasa", "Rabu", "Khamis", "Jumaat", "Sabtu", "Ahad"};
    /**
     * Indexed by month minus one, so all twelve entries are needed for any parsed date.
     */
    protected String[] MonthName = {"Jan", "Feb", "Mac", "Apr", "Mei", "Jun", "Jul","Ogos","Sep","Okt","Nov","Dis"};

    /**
     * parent must contain both fragment_scroll_id and big_frame, because they are looked up before
     * anything else runs; init_cmd 114 matches the future tab that InsertTitle highlights first.
     */
    public EventList(final Context context,  View parent, String auserid, String alatitude_longitude) {
        super(context, parent, (MyScrollView)parent.findViewById(R.id.fragment_scroll_id), (LinearLayout)parent.findViewById(R.id.big_frame), auserid, alatitude_longitude);
        init_cmd = 114;

        Calendar now = Calendar.getInstance();

        ayear = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added; March reads 2 and becomes 3.
        amonth =  now.get(Calendar.MONTH)+1;
        aday = now.get(Calendar.DAY_OF_MONTH);
        ahour = now.get(Calendar.HOUR_OF_DAY);
        amin = now.get(Calendar.MINUTE);

        String stMonth = String.valueOf(amonth);
        if (stMonth.length()<2) stMonth = "0"+stMonth;

        String stDay = String.valueOf(aday);
        if (stDay.length()<2) stDay = "0"+stDay;

        adate = String.valueOf(ayear)+"-"+stMonth+"-"+stDay;

        // Produces a full timestamp with the seconds always zero; month 3, day 7 at 9:05 gives the
        // tail 03-07 09:05:00.
        adate = String.format("%02d-%02d-%02d %02d:%02d:00", ayear,amonth,aday,ahour,amin);
    }

    /**
     * Ready only when no first load has happened, nothing is loading, a location is known and
     * venueid is non-empty; a null venueid is first turned into an empty string so the length
     * check cannot throw.
     */
    @Override
    protected boolean firstload_cond(){
        Log.d("WS","first_load");

        if (venueid==null) venueid = "";
        Log.d("WS","first_load2:"+venueid);
        return (!bfirst_loaded && !bloading & (mCurrentLocation!=null) & (venueid.length()>0));
    }
    /**
     * List commands 105, 106, 107, 114, 115 and 116 all send function_id, the fixed adate, userid,
     * venueid, mode, id_2 and the current latitude and longitude, so mCurrentLocation must be
     * non-null when they run. Each of them also records the command in list_type, which
     * InsertLayer checks for 115. An unknown command returns null and leaves querystr unchanged.
     */
    protected String getUrl(int cmd, final View obj) {
        String url = null;

        switch (cmd) {
            case 115: // inactive
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(cmd) + "&date="+adate+"&userid=" + userid + "&venueid=" + venueid + "&mode=" + String.valueOf(mode) + "&id=" + String.valueOf(id_2) + "&lat=" + String.valueOf(mCurrentLocation.getLatitude()) + "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
                list_type = cmd;
                break;
            case 114: // future
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id="+String.valueOf(cmd)+"&date="+adate+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+
                        "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
                list_type = cmd;
                Log.d("WS",querystr);
                break;

            case 105: // past
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id="+String.valueOf(cmd)+"&date="+adate+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+
                        "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
                list_type = cmd;

                break;
            // Commands with no outer case reach this inner switch; 106, 107 and 116 build list
            // requests here, and any other value keeps url null.
            default: {
                switch (cmd) {
                    case 106: //past event
                        url = nearby_svr + site + "/sc_functions.php";
                        querystr = "function_id="+String.valueOf(cmd)+"&date="+adate+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+
                                "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
                        list_type = cmd;
                        break;
                    case 107:
                        url = nearby_svr + site + "/sc_functions.php";
                        querystr = "function_id="+String.valueOf(cmd)+"&date="+adate+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+
                                "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
                        list_type = cmd;
                        break;

                    case 116: // draft
                        url = nearby_svr + site + "/sc_functions.php";
                        querystr = "function_id="+String.valueOf(cmd)+"&date="+adate+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+
                                "&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
                        list_type = cmd;
                        break;
                }
            }


                break;
            case 36:
                // obj must be a card whose tag is the venue JSONObject; optString gives an empty
                // info value when venue_contact is absent, and administered is sent as the tag's
                // text.
                case 37:JSONObject jo = (JSONObject) obj.getTag();
                url = nearby_svr + site + "/sc_functions.php";
                querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venueid=" + jo.optString("venueid");
                if (jo.has("venue_contact")) {
                    querystr = querystr + "&info=" + jo.optString("venue_contact");

                } else {
                    querystr = querystr + "&info=";
                }
                querystr = querystr+"&administered="+jo.optString("administered");


                break;
        }

        return url;
    }
    /**
     * Inflates the event_type header and wires the five tabs future, inactive, past, event past
     * and draft. Each listener ignores taps while bloading is set. Otherwise it clears the list,
     * sets list_type to its command, zeroes mode and id_2, resets last_index, moves the highlight,
     * shows pbHeaderProgress from TitleView and requests the first batch.
     */
    public View InsertTitle() {

        LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layer_obj;

        layer_obj = inf.inflate(R.layout.event_type,null);
        LinearLayout layout_day = (LinearLayout) layer_obj.findViewById(R.id.layoutday);
        // The day row is stretched to the full width of the header.
        layout_day.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        // The future tab starts highlighted so that it matches init_cmd 114.
        ll_linear = (LinearLayout) layer_obj.findViewById(R.id.id_future);
        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
        ll_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!bloading) {
                    Clear();
                    list_type = 114;
                    // Zeroing mode and id_2 means the query goes out with mode=0 and id=0 instead
                    // of the paging values left by the previous tab; onPreprocess refills id_2
                    // from the new results.
                    mode = 0;id_2 = 0;
                    last_index = -1;

                    // The null check covers the time before any tab is highlighted.
                    if (ll_linear != null) {
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    }
                    ll_linear = (LinearLayout) v;
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));

                    View layer_obj2 = TitleView.findViewById(R.id.pbHeaderProgress);
                    layer_obj2.setVisibility(View.VISIBLE);

                    // A false return from do_server_action is reported as busy; by then the list
                    // is already cleared and the tapped tab already highlighted.
                    if (!do_server_action(list_type, null,null)) showMsg("process busy!");
                }
            }
        });

        // The inactive tab requests command 115, for which InsertLayer hides the location and date
        // lines.
        LinearLayout ll_linear2 = (LinearLayout) layer_obj.findViewById(R.id.id_inactive);

        ll_linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!bloading) {
                    Clear();
                    list_type = 115;
                    mode = 0;
                    id_2 = 0;
                    last_index = -1;
                    if (ll_linear != null) {
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    }
                    ll_linear = (LinearLayout) v;
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                    View layer_obj2 = (View) TitleView.findViewById(R.id.pbHeaderProgress);
                    layer_obj2.setVisibility(View.VISIBLE);
                    if (!do_server_action(list_type, null,null)) showMsg("process busy!");
                }
            }
        });

        // The past tab requests command 105, whose result array InsertItems keeps in json.
        ll_linear2 = (LinearLayout) layer_obj.findViewById(R.id.id_past);
        ll_linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!bloading) {
                    Clear();
                    list_type = 105;
                    mode = 0;
                    id_2 = 0;
                    last_index = -1;
                    if (ll_linear != null) {
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    }
                    ll_linear = (LinearLayout) v;
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                    View layer_obj2 = (View) TitleView.findViewById(R.id.pbHeaderProgress);
                    layer_obj2.setVisibility(View.VISIBLE);
                    if (!do_server_action(list_type, null,null)) showMsg("process busy!");
                }
            }
        });

        // The event-past tab requests command 106, which getUrl builds in its inner switch.
        ll_linear2 = (LinearLayout) layer_obj.findViewById(R.id.id_event_past);
        ll_linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!bloading) {
                    Clear();
                    list_type = 106;
                    mode = 0;
                    id_2 = 0;
                    last_index = -1;
                    if (ll_linear != null) {
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    }
                    ll_linear = (LinearLayout) v;
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                    View layer_obj2 = (View) TitleView.findViewById(R.id.pbHeaderProgress);
                    layer_obj2.setVisibility(View.VISIBLE);
                    if (!do_server_action(list_type, null,null)) showMsg("process busy!");
                }
            }
        });

        // The draft tab requests command 116.
        ll_linear2 = (LinearLayout) layer_obj.findViewById(R.id.id_draft);
        ll_linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!bloading) {
                    Clear();
                    list_type = 116;
                    mode = 0;
                    id_2 = 0;
                    last_index = -1;
                    if (ll_linear != null) {
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    }
                    ll_linear = (LinearLayout) v;
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                    View layer_obj2 = (View) TitleView.findViewById(R.id.pbHeaderProgress);
                    layer_obj2.setVisibility(View.VISIBLE);
                    if (!do_server_action(list_type, null,null)) showMsg("process busy!");
                }
            }
        });
        return layer_obj;
    }
    /**
     * For 36 and 37 it copies member_status from the result at index into the card's tag object
     * and relabels admin_request: 0 gives ADMIN REQUEST on a transparent background, 1 a cancel
     * label chosen by administered, 2 ADMINISTERED, 4 MEMBER, and any other value BLOCKED. For 105
     * and 114 the array is kept in json before the inherited handling runs.
     */
    protected void InsertItems(int cmd, final View obj, final JSONArray json, final int index) {

        switch (cmd) {
            case 36:
            case 37: {
                try {
                    AQuery aq = new AQuery(obj);
                    JSONObject jo= json.getJSONObject(index);

                    // getInt throws if member_status is missing, and the empty catch then leaves
                    // the button untouched.
                    int member_status = jo.getInt("member_status");

                    Button button = (Button) obj.findViewById(R.id.admin_request);
                    if (member_status == 1) {
                        button.setBackgroundResource(R.drawable.button_bg_highlight);
                        JSONObject jo_venue = (JSONObject) obj.getTag();
                        jo_venue.put("member_status", member_status);
                        // administered above zero gives MEMBER CANCEL REQUEST, otherwise ADMIN
                        // CANCEL REQUEST; a missing administered throws after member_status has
                        // already been stored in the tag.
                        if (jo_venue.getInt("administered")>0 ) {
                            button.setText("MEMBER CANCEL REQUEST");
                        }else{
                            button.setText("ADMIN CANCEL REQUEST");
                        }

                    } else if (member_status == 0) {
                        button.setBackgroundResource(R.drawable.button_bg_transparent);
                        JSONObject jo_venue = (JSONObject) obj.getTag();
                        jo_venue.put("member_status", member_status);
                        button.setText("ADMIN REQUEST");

                    } else if (member_status == 2) {
                        JSONObject jo_venue = (JSONObject) obj.getTag();
                        jo_venue.put("member_status", member_status);
                        button.setBackgroundResource(R.drawable.button_bg_highlight);
                        button.setText("ADMINISTERED");
                    } else if (member_status == 4) {
                        JSONObject jo_venue = (JSONObject) obj.getTag();
                        jo_venue.put("member_status", member_status);
                        button.setBackgroundResource(R.drawable.button_bg_highlight);
                        button.setText("MEMBER");
                    } else {
                        JSONObject jo_venue = (JSONObject) obj.getTag();
                        jo_venue.put("member_status", member_status);
                        button.setBackgroundResource(R.drawable.button_bg_highlight);
                        button.setText("BLOCKED");
                    }
                }catch (JSONException e) {

                }
                break;
            }
            case 105:
                this.json = json;
                super.InsertItems(cmd, obj, json, index);
                break;
            case 114:
                this.json = json;
                super.InsertItems(cmd, obj, json, index);
                break;


            default:
                super.InsertItems(cmd, obj, json, index);
                break;
        }


    }


    /**
     * Inflates one venue_event card, tags it with the event object, and fills name, speakers,
     * description, location and a date range. align 0 gives a bare card that hides the profile
     * photo, location, date and description, and also the name unless file_type is video. Any
     * other align adds one speaker_img view per speaker_list entry. A JSONException from a
     * required field stops the filling, but the partly filled card is still returned.
     */
    protected View InsertLayer(int cmd, final JSONObject jsonObj) {
        LayoutInflater inf = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layer_obj = inf.inflate(R.layout.venue_event,null);

        layer_obj.setTag(jsonObj);
        LinearLayout ll_buttons = (LinearLayout) layer_obj.findViewById(R.id.event_list_buttons11);

        LinearLayout ll_locations = (LinearLayout) layer_obj.findViewById(R.id.location_layer);

        AQuery aqp = new AQuery(layer_obj);

        try {

            // The background image loads only when backgnd_url is present, with no progress bar
            // shown.
            if (jsonObj.has("backgnd_url")) {
                AQuery aq2 = aqp.id(R.id.backgnd_id).progress((ProgressBar) null);
                aq2.image(jsonObj.optString("backgnd_url"));

            }


            // A JSON null align reads as the text null and is replaced by 5, so it counts as a
            // non-zero layout; a missing align key throws instead.
            if (jsonObj.getString("align").equals("null")) jsonObj.put("align",5);

            int nLayout = jsonObj.getInt("align");

            String stEventname = jsonObj.getString("event_name");

            if (nLayout!=0) {

                if (jsonObj.has("speaker_list")) {
                    JSONArray speaker_json = jsonObj.getJSONArray("speaker_list");
                    if (speaker_json!=null){
                        for (int a=0;a<speaker_json.length();a++){


                            JSONObject speaker = speaker_json.getJSONObject(a);

                            if (speaker!=null){
                                // Each speaker view is appended to this card's speaker_layer in
                                // list order and carries the event object as its tag.
                                LinearLayout ll_s = (LinearLayout) layer_obj.findViewById(R.id.speaker_layer);
                                LayoutInflater inf2 = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View layer = inf2.inflate(R.layout.speaker_img,null);
                                layer.setTag(jsonObj);
                                AQuery aq = new AQuery(layer);
                                if (speaker.has("url_link")) {
                                    // speaker photos are shown cropped to a circle
                                    BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                                        @Override
                                        public void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                                            if (bmp != null) {
                                                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bmp));
                                            }
                                        }
                                    };
                                    // ratio 1.0 sizes the image square, which fits the circular
                                    // crop.
                                    callback.url(speaker.getString("url_link")).animation(-1).ratio(1.0F);


                                    // Because the callback overrides the default setter, a null
                                    // bitmap leaves the image view unchanged.
                                    aq.id(R.id.profile_img).image(callback);
                                }
                                ll_s.addView(layer);

                            }

                        }
                    }

                }


            }

            aqp.id(R.id.event_name).text(stEventname);
            // file_type is read only for align 0 cards, and there it must be present or the card
            // stops filling here.
            if (nLayout==0) {
                String ftype = jsonObj.getString("file_type");
                if (!ftype.equals("video")) {
                    layer_obj.findViewById(R.id.event_name).setVisibility(View.GONE);
                }
            }
            if (nLayout==0) {
                layer_obj.findViewById(R.id.iv_photo_profile).setVisibility(View.GONE);
            }

            // The speakers line is hidden when the value is empty or a JSON null read as the text
            // null.
            if ((jsonObj.getString("speakers").equals("null"))||(jsonObj.getString("speakers").equals(""))) {
                layer_obj.findViewById(R.id.speakers).setVisibility(View.GONE);
            }else {
                aqp.id(R.id.speakers).text(jsonObj.getString("speakers"));
            }
            aqp.id(R.id.event_desc).text(jsonObj.getString("event_desc"));
            // Inactive lists, list_type 115, show no location line.
            if (list_type != 115) {
                aqp.id(R.id.event_location).text(jsonObj.getString("location_name"));
            }else{
                layer_obj.findViewById(R.id.event_location).setVisibility(View.GONE);
            }
            if (nLayout==0) {
                layer_obj.findViewById(R.id.event_location).setVisibility(View.GONE);
            }
            // Both dates must match yyyy-MM-dd HH:mm:ss and are read in the device time zone; any
            // other shape throws ParseException, which skips the date text and the gravity
            // settings but keeps the rest of the card.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            try {

                Date date = simpleDateFormat.parse(jsonObj.getString("start_date"));
                Log.d("WW", "Time=" + String.valueOf(date.getTime()));


                // These locals shadow the fields of the same names, so the constructor's timestamp
                // is not touched.
                Calendar aCalendar = Calendar.getInstance();
                aCalendar.setTimeInMillis(date.getTime());
                int ayear = aCalendar.get(Calendar.YEAR);
                int amonth =  aCalendar.get(Calendar.MONTH)+1;
                int aday = aCalendar.get(Calendar.DAY_OF_MONTH);
                int ahour = aCalendar.get(Calendar.HOUR_OF_DAY);
                int amin = aCalendar.get(Calendar.MINUTE);
                int adayofweek = aCalendar.get(Calendar.DAY_OF_WEEK);

                // DayName1 holds the month abbreviation; month 3 picks index 2.
                String DayName1 = MonthName[amonth-1];
                String DayName2;


                // Calendar numbers Sunday 1 through Saturday 7, so this chain maps onto the
                // Monday-first DayName array.
                if (Calendar.MONDAY == adayofweek) {
                    DayName2 = DayName[0];

                }else
                if (Calendar.TUESDAY == adayofweek) {
                    DayName2 = DayName[1];
                }else
                if (Calendar.WEDNESDAY == adayofweek) {
                    DayName2 = DayName[2];
                }else
                if (Calendar.THURSDAY == adayofweek) {
                    DayName2 = DayName[3];
                }else
                if (Calendar.FRIDAY == adayofweek) {
                    DayName2 = DayName[4];
                }else
                if (Calendar.SATURDAY == adayofweek) {
                    DayName2 = DayName[5];
                }else
                if (Calendar.SUNDAY == adayofweek) {
                    DayName2 = DayName[6];
                }else DayName2 = "";

                // aCalendar is reused for the end date, after the start fields have already been
                // copied out.
                date = simpleDateFormat.parse(jsonObj.getString("end_date"));
                aCalendar.setTimeInMillis(date.getTime());

                int ayear_end = aCalendar.get(Calendar.YEAR);
                int amonth_end =  aCalendar.get(Calendar.MONTH)+1;
                int aday_end = aCalendar.get(Calendar.DAY_OF_MONTH);
                int ahour_end = aCalendar.get(Calendar.HOUR_OF_DAY);
                int amin_end = aCalendar.get(Calendar.MINUTE);
                int adayofweek_end = aCalendar.get(Calendar.DAY_OF_WEEK);


                String DayName_end1 = MonthName[amonth_end-1];
                String DayName_end2;


                if (Calendar.MONDAY == adayofweek_end) {
                    DayName_end2 = DayName[0];

                }else
                if (Calendar.TUESDAY == adayofweek_end) {
                    DayName_end2 = DayName[1];
                }else
                if (Calendar.WEDNESDAY == adayofweek_end) {
                    DayName_end2 = DayName[2];
                }else
                if (Calendar.THURSDAY == adayofweek_end) {
                    DayName_end2 = DayName[3];
                }else
                if (Calendar.FRIDAY == adayofweek_end) {
                    DayName_end2 = DayName[4];
                }else
                if (Calendar.SATURDAY == adayofweek_end) {
                    DayName_end2 = DayName[5];
                }else
                if (Calendar.SUNDAY == adayofweek_end) {
                    DayName_end2 = DayName[6];
                }else DayName_end2 = "";


                // stStartDate carries the start time, while stStartDate2 and stEndDate are
                // date-only, so equal strings mean start and end fall on the same day.
                String stStartDate = DayName2+", "+DayName1+" "+String.valueOf(aday)+" "+String.format("%02d:%02d", ahour,amin);
                String stStartDate2 = DayName2+", "+DayName1+" "+String.valueOf(aday);
                String stEndDate = DayName_end2+", "+DayName_end1+" "+String.valueOf(aday_end);
                String stEndDate2 = "";
                // Same day, start 09:00 and end 17:30 gives "Jumaat, Mac 7 09:00 - 17:30"; equal
                // start and end times give no range at all; different days give the full end text,
                // e.g. "Jumaat, Mac 7 09:00 - Sabtu, Mac 8 18:00". Day numbers are not
                // zero-padded.
                if ((stStartDate2.equals(stEndDate))) {
                    stEndDate2 = stEndDate+" "+String.format("%02d:%02d", ahour_end,amin_end);
                    if (stStartDate.equals(stEndDate2)){
                        stEndDate2 = "";
                    }else{
                        stEndDate2 = String.format("%02d:%02d", ahour_end,amin_end);
                    }

                } else {
                    stEndDate2 = stEndDate+" "+String.format("%02d:%02d", ahour_end,amin_end);
                }


                if (stEndDate2.length()>0){
                    stStartDate = stStartDate+" - "+stEndDate2;
                }

                // Inactive lists hide the date line instead of filling it.
                if  (list_type!= 115) {
                    aqp.id(R.id.start_date_desc).text(stStartDate);
                }
                else{
                    layer_obj.findViewById(R.id.start_date_desc).setVisibility(View.GONE);
                }


                // This sits inside the parse try, so it runs only when both dates parsed.
                if (nLayout==0) {
                    layer_obj.findViewById(R.id.event_location).setVisibility(View.GONE);
                    layer_obj.findViewById(R.id.start_date_desc).setVisibility(View.GONE);
                    layer_obj.findViewById(R.id.event_desc).setVisibility(View.GONE);
                }
                ll_buttons.setGravity(Gravity.TOP|Gravity.LEFT);
                ll_locations.setGravity(Gravity.LEFT);
            }
            catch (ParseException e) {
            }

            // This is the same object set at inflation, now holding any align value written above.
            layer_obj.setTag(jsonObj);

            // Returning true consumes the long press, so no further long-click handling runs on
            // the card.
            if (!readony || jsonObj.optString("event_status").equals("FORAPPROVAL") || jsonObj.optString("event_status").equals("DRAFT") || jsonObj.optString("event_status").equals("INACTIVE")) {
                layer_obj.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return true;
                    }
                });
            }


        }
        catch (JSONException e) {
        }
        return layer_obj;
    }


    /**
     * Copies each result's id into id_2, which getUrl sends as the id parameter on the next
     * request. It returns true once an id is seen while mode is 0 or 1, and otherwise passes the
     * incoming flag back unchanged. A non-numeric id falls into the empty catch.
     */
    protected boolean onPreprocess(int cmd, final View obj, JSONObject jo, boolean bfirst_result ) {

        Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
        try {

            if (jo.has("id")) {
                id_2 = jo.getInt("id");
                if ((mode==0) && (!bfirst_result)) bfirst_result = true;

                if ((mode==1) && (!bfirst_result)) bfirst_result = true;
            }
        } catch (JSONException e) {
        }
        Log.d("SC","onPreprocess done cmd="+String.valueOf(cmd));
        return bfirst_result;
    }

    /**
     * Resets last_index to -1, falls back to the future tab as the highlight when none is set, and
     * hides pbHeaderProgress, which TitleView must contain, before the inherited onPostAction
     * runs.
     */
    protected void onPostAction(int cmd, final View obj, boolean bloading) {
        last_index = -1;



        if (ll_linear==null){
            ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_future);
        }




        View layer_obj2 = (View) TitleView.findViewById(R.id.pbHeaderProgress);
        layer_obj2.setVisibility(View.GONE);



        super.onPostAction( cmd, obj,  bloading);
    }

    /**
     * Yes stores the typed venue_contact text in the card's JSONObject, turns the card's
     * admin_request button green and sends command 36 with the card, so getUrl puts the contact
     * into the info parameter; No does nothing.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked

                    try {
                        EditText et = (EditText) lview.findViewById(R.id.venue_contact);

                        // lview's tag is the card view, and the card's tag is the venue object
                        // that getUrl reads for command 36.
                        JSONObject jo = (JSONObject)((View)lview.getTag()).getTag();

                        jo.put("venue_contact",et.getText().toString());
                        View box = (View)lview.getTag();
                        Button button = (Button) box.findViewById(R.id.admin_request);
                        button.setBackgroundColor(Color.rgb(0,255,0));
                        // The confirmation text appears only when do_server_action accepts the
                        // request; otherwise the busy message is shown, though the button is
                        // already green.
                        if  (!do_server_action(36, box,null)) showMsg("process busy!");
                        else showMsg("Request to be administrator");


                    } catch (JSONException e) {

                    }



                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

}
