/*
 * Shows a scrolling list of venues near the device's current location and lets the user ask for,
 * or withdraw, admin or member status at each one. Commands 56 and 57, chosen by the two header
 * tabs, fetch list data from sc_functions.php with a paging id and coordinates. Commands 36 and 37
 * send a request, or its cancellation, for one venue. Each row view carries its venue JSON as its
 * tag, and the buttons reach it through their own tag. InsertItems can therefore write a new
 * member_status into that JSON, and later clicks act on it. After the first command 56 result, a
 * missing or empty list makes onPostAction switch to command 57.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignageProfile extends genericScroller
{
    public  String        country_code = "";
    /**
     * View of the most recent contact dialog; its tag is the list row the dialog was opened for,
     * and dialogClickListener reads both. Opening another dialog replaces it.
     */
    private View          lview=null;
    /**
     * Last array delivered for command 56; onPostAction treats null or length 0 as no results.
     */
    private JSONArray     json=null;
    /**
     * The header tab currently marked as selected; each tab click repaints it darkergreen before
     * marking the new tab darkmidgreen.
     */
    private LinearLayout  ll_linear=null;
    /**
     * Path segment placed between nearby_svr and /sc_functions.php in every URL built by getUrl.
     */
    public String site = "";
    /**
     * When false, a row click opens CafeActivity for the venue; when true, a row click starts no
     * activity.
     */
    public boolean signage_app = false;
    public SignageProfile(final Context context, View view, String auserid,String nearby_svr)
    {
        super(context, view, (MyScrollView) view.findViewById(R.id.fragment_scroll_id),(LinearLayout) view.findViewById(R.id.big_frame),auserid,nearby_svr);
        // The venue list command, the same one the first header tab requests.
        init_cmd = 56;
    }
    @Override
    protected boolean    firstload_cond()
    {
        // The first load waits for a location fix, because getUrl reads mCurrentLocation's
        // latitude and longitude for commands 56 and 57. It also requires that no load has
        // finished or is running.
        return  !bfirst_loaded && !bloading && mCurrentLocation != null;
    }
    @Override
    protected String     getUrl(int cmd,View obj)
    {
        // Stays null for any command other than 56, 57, 36 and 37, and querystr is then left as it
        // was.
        String  remoteurl=null;
        if ( cmd == 56 ){
            remoteurl = nearby_svr+this.site+"/sc_functions.php";
            // userid is sent both as userid and as profile_id. id_2 is the paging id set in
            // onPreprocess, and mode is reset to 0 by the tab handlers. Example: id_2 120 and mode
            // 0 give ...&mode=0&id=120&lat=...&lng=...
            querystr = "function_id="+String.valueOf(56)+"&userid="+userid+"&profile_id="+userid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            list_type = cmd;
        }else if ( cmd == 57 ){
            remoteurl = nearby_svr+this.site+"/sc_functions.php";
            querystr = "function_id="+String.valueOf(57)+"&userid="+userid+"&profile_id="+userid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
            list_type = cmd;
        }else if ( cmd == 36 ){
            // For 36 and 37, obj must be a row view whose tag is its venue JSON.
            JSONObject err = (JSONObject)obj.getTag();
            remoteurl = nearby_svr + this.site + "/sc_functions.php";
            querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venueid=" + err.optString("venueid");
            // venue_contact is added by dialogClickListener; without it the info parameter is sent
            // empty.
            if ( err.has("venue_contact"))
                querystr  +=  "&info="+err.optString("venue_contact");
            else
                querystr  +=  "&info=";
            querystr  +=  "&administered="+err.optString("administered");
        }else if ( cmd == 37 ){
            JSONObject err = (JSONObject)obj.getTag();
            remoteurl = nearby_svr + this.site + "/sc_functions.php";
            querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&venueid=" + err.optString("venueid");
            if ( err.has("venue_contact"))
                querystr  +=  "&info="+err.optString("venue_contact");
            else
                querystr  +=  "&info=";
            querystr  +=  "&administered="+err.optString("administered");
        }
        return remoteurl;
    }
    @Override
    public View    InsertTitle()
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header holds two tabs: id_photo requests command 56 and id_timeline requests command
        // 57.
        View view_title = layoutInflater.inflate(R.layout.bookmark_choice, null);
        LinearLayout ll = (LinearLayout) view_title.findViewById(R.id.layoutday);
        LinearLayout.LayoutParams rllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(rllp);
        // The photo tab is the selected one until another is clicked.
        ll_linear = (LinearLayout) view_title.findViewById(R.id.id_photo);
        ll_linear.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored while a load runs. Otherwise the list is cleared and paging
                        // reset (mode 0, id_2 0, last_index -1), so the request goes out with id
                        // 0.
                        if ( !bloading ){
                            Clear();
                            list_type = 56;
                            mode = 0;
                            id_2 = 0;
                            last_index = -1;
                            if ( ll_linear != null )
                                ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                            ll_linear = (LinearLayout)v;
                            ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                            // A false result means the request was not started, and the user sees
                            // process busy.
                            if ( !do_server_action(list_type, null, null) ){
                                showMsg("process busy!");
                            }
                        }
                    }
                }
        );
        view_title.findViewById(R.id.id_timeline).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as the photo tab, for command 57.
                        if ( !bloading ){
                            Clear();
                            list_type = 57;
                            mode = 0;
                            id_2 = 0;
                            last_index = -1;
                            if ( ll_linear != null )
                                ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                            ll_linear = (LinearLayout)v;
                            ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                            if ( !do_server_action(list_type, null, null) ){
                                showMsg("process busy!");
                            }
                        }
                    }
                }
        );
        return  view_title;
    }
    @Override
    protected void InsertItems(int cmd,final View obj,final  JSONArray _json,final int flag)
     {
        if (cmd == 56) {
            // Kept for onPostAction, which falls back to command 57 when this first result is
            // empty.
            json = _json;
            super.InsertItems(cmd, obj, _json, flag);
        }else if ( cmd == 36 || cmd == 37 ){
            try {
                AQuery aq = new AQuery(obj);
                // For 36 and 37, flag is the index of the response element, and obj is the row the
                // request was sent for.
                JSONObject jsonObj = _json.getJSONObject(flag);
                int member_status_admin_req = jsonObj.getInt("member_status");
                Button btn = (Button)(obj.findViewById(R.id.admin_request));
                // The returned status is written into the row's tag JSON, so the admin_request and
                // start_signage handlers act on it. Status 1 is a pending request whose label
                // depends on administered, 0 is none, 2 administered, 4 member, and any other
                // value blocked.
                if ( member_status_admin_req == 1 ) {
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                    JSONObject err = (JSONObject)obj.getTag();
                    err.put("member_status",member_status_admin_req);
                    if ( err.getInt("administered") > 0 )
                        btn.setText("MEMBER CANCEL REQUEST");
                    else
                        btn.setText("ADMIN CANCEL REQUEST");
                }else if ( member_status_admin_req == 0 ){
                    btn.setBackgroundResource(R.drawable.button_bg_transparent);
                    ((JSONObject)obj.getTag()).put("member_status",member_status_admin_req);
                    btn.setText("ADMIN REQUEST");
                }else if ( member_status_admin_req == 2 ){
                    ((JSONObject)obj.getTag()).put("member_status",member_status_admin_req);
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                    btn.setText("ADMINISTERED");
                }else if ( member_status_admin_req == 4 ){
                    ((JSONObject)obj.getTag()).put("member_status",member_status_admin_req);
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                    btn.setText("MEMBER");
                }else {
                    ((JSONObject)obj.getTag()).put("member_status",member_status_admin_req);
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                    btn.setText("BLOCKED");
                }
            }catch (org.json.JSONException e){
                ;
            }
            return;
        }
        super.InsertItems(cmd,obj,_json,flag);
    }
    @Override
    protected View    InsertLayer(int cmd,final JSONObject jsonObj)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row's tag is its venue JSON; every handler below reaches it through the row, either
        // directly or through a button's tag.
        View view_profile = layoutInflater.inflate(R.layout.bookmark_signage, null);
        view_profile.setTag(jsonObj);
        AQuery aq = new AQuery(view_profile);
        try {
            aq.id(R.id.backgnd_id).progress(null).image(jsonObj.optString("backgnd_url"),true,true, 200, 0,null, -1, Float.MAX_VALUE);
            BitmapAjaxCallback cb = new BitmapAjaxCallback(){
                @Override
                public void callback(String url, ImageView iv, Bitmap bitmap, AjaxStatus status) {
                    // A failed image load leaves the view as it was; a loaded bitmap is shown
                    // cropped round.
                    if (bitmap == null) return;
                    iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bitmap));
                }
            };
            // getString throws when url_link is missing, and the outer catch then skips everything
            // after it in this method.
            cb.url(jsonObj.getString("url_link")).animation(AQuery.FADE_IN).ratio(1.0f);
            aq.id(R.id.profile_img).image(cb);
            aq.id(R.id.venue_name).text(jsonObj.optString("name"));
            String locality = jsonObj.optString("locality");
            String location = "";
            // locality is shown only together with a city. Locality Foo and city Bar give "Foo,
            // Bar", while locality Foo with no city gives an empty location.
            if ( locality.length() > 0  && jsonObj.optString("city").length() > 0 )
                location  = locality + ", "  + jsonObj.optString("city");
            else
                location  =  jsonObj.optString("city");
            // The three text slots are filled in order with what exists: location, description,
            // distance. Distance uses %6.02f, so 3.456 appears as "  3.46 km". Slots left unused
            // are hidden.
            if ( location.length() > 0 ) {
                aq.id(R.id.venue_locality).text(location);
                if ( jsonObj.optString("venue_desc").length() == 0 ) {
                    aq.id(R.id.venue_desc).text(String.format("%6.02f km", jsonObj.getDouble("distance")));
                    ((TextView)view_profile.findViewById(R.id.distance)).setVisibility(View.GONE);
                }else{
                    aq.id(R.id.venue_desc).text(jsonObj.optString("venue_desc"));
                    aq.id(R.id.distance).text(String.format("%6.02f km", jsonObj.getDouble("distance")));
                }
            }else{
                if ( jsonObj.optString("venue_desc").length() == 0 ) {
                    aq.id(R.id.venue_locality).text(String.format("%6.02f km", jsonObj.getDouble("distance")));
                    ((TextView)view_profile.findViewById(R.id.venue_desc)).setVisibility(View.GONE);
                    ((TextView)view_profile.findViewById(R.id.distance)).setVisibility(View.GONE);
                }else{
                    aq.id(R.id.venue_locality).text(jsonObj.optString("venue_desc"));
                    aq.id(R.id.venue_desc).text(String.format("%6.02f km", jsonObj.getDouble("distance")));
                    ((TextView)view_profile.findViewById(R.id.distance)).setVisibility(View.GONE);
                }
            }
            view_profile.setOnClickListener(
                    new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject obj = (JSONObject)v.getTag();
                                if (!signage_app) {
                                    Intent intent = new Intent(context, CafeActivity.class);
                                    intent.putExtra("userid", userid);
                                    intent.putExtra("venueid", obj.getString("venueid"));
                                    context.startActivity(intent);
                                }else{
                                    if ( obj.has("member_status") ) {
                                        int member_status_admin_req = obj.optInt("member_status");
                                    }
                                }
                            }catch (JSONException e ){}
                        }
                    });
            // optInt yields 0 for a missing member_status, so the start button shows only for
            // status 2.
            if (jsonObj.optInt("member_status") != 2)
                (view_profile.findViewById(R.id.start_signage_button)).setVisibility(View.GONE);
            // set on start signage action button
            Button btn = (Button)(view_profile.findViewById(R.id.start_signage_button));
            // The button's tag is the row, not the JSON, so the click reads whatever status the
            // row holds at click time.
            btn.setTag(view_profile);
            btn.setOnClickListener(
                    new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            if ( !bloading && data_loaded ){
                                View poc = (View)v.getTag();
                                JSONObject err = (JSONObject)poc.getTag();
                                // Rechecks status 2 at click time, since InsertItems may have
                                // changed it; message 400 carries the venue JSON.
                                if ( err.has("member_status") && err.optInt("member_status") == 2 ){
                                    send_message(400, null, err);
                                    showMsg("Ok");
                                }
                            }
                        }
                    }
            );
            btn = (Button)(view_profile.findViewById(R.id.admin_request));
            // Without member_status the button keeps its layout text and gets no click handler.
            if ( jsonObj.has("member_status") ) {
                int member_status_admin_req = jsonObj.getInt("member_status");
                if ( member_status_admin_req == 4 ) {
                    btn.setText("MEMBER");
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                }else if ( member_status_admin_req == 3 ) {
                    btn.setText("BLOCKED");
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                }else if ( member_status_admin_req == 2 ) {
                    btn.setText("ADMIN");
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                }else if ( member_status_admin_req == 1 ) {
                    if ( jsonObj.getInt("administered") > 0 )
                        btn.setText("CANCEL MEMBER REQUEST");
                    else
                        btn.setText("CANCEL ADMIN REQUEST");
                    btn.setBackgroundResource(R.drawable.button_bg_highlight);
                }else if ( member_status_admin_req == 0 ) {
                    if ( jsonObj.getInt("administered") > 0 ) {
                        btn.setText("MEMBER REQUEST");
                    }else{
                        // With status 0, administered 0 and a nonzero user_level, the layout's own
                        // text is kept.
                        if ( jsonObj.getInt("user_level") == 0 )
                            btn.setText("ADMIN REQUEST");
                    }
                    btn.setBackgroundResource(R.drawable.button_bg_transparent);
                }
                btn.setTag(view_profile);
                btn.setOnClickListener(
                        new View.OnClickListener(){

                            @Override
                            public void onClick(View v) {
                                if ( !bloading && data_loaded ){
                                    View err = (View)v.getTag();
                                    try {
                                        JSONObject err2 = (JSONObject)err.getTag();
                                        if ( err2.getInt("member_status") == 0 ) {
                                            // check administered and user level
                                            if ( err2.getInt("administered") == 0 && err2.getInt("user_level") == 0  ){
                                                showMsg("You do not have the privilege to do the request!");
                                                return;
                                            }
                                            // When the venue needs contact details, the request is
                                            // sent from dialogClickListener once the user confirms
                                            // the dialog. lview carries the row as its tag for
                                            // that.
                                            if ( err2.getInt("require_contact") == 1 ){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                                final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                lview = inflater.inflate(R.layout.admin_request, null);
                                                lview.setTag(err);
                                                ((TextView) (lview.findViewById(R.id.mosque_name))).setText(err2.optString("name"));
                                                builder.setView(lview);
                                                builder.setMessage("Please provide info!").setPositiveButton("Yes", dialogClickListener)
                                                        .setNegativeButton("No", dialogClickListener).show();
                                            }else{
                                                // The button turns green before command 36 is sent.
                                                // The message then depends on administered: above 0
                                                // is a member request, otherwise an admin request.
                                                v.setBackgroundColor(Color.rgb(0, 255, 0));
                                                if (!do_server_action(36, err, null)) {
                                                    showMsg("process busy!");
                                                }else{
                                                    if (err2.getInt("administered") > 0)
                                                        showMsg("Request to be member");
                                                    else
                                                        showMsg("Request to be administrator");
                                                }
                                            }
                                        }else if ( err2.getInt("member_status") == 1 ){
                                            // A pending request (status 1) is withdrawn with
                                            // command 37, with the same green button and
                                            // administered-based message.
                                            v.setBackgroundColor(Color.rgb(0, 255, 0));
                                            if ( !do_server_action(37, err, null) ){
                                                showMsg("process busy!");
                                            }else{
                                                if ( err2.getInt("administered") > 0 )
                                                    showMsg("Cancel Request to be member");
                                                else
                                                    showMsg("Cancel Request to be administrator");
                                            }
                                        }else if ( err2.getInt("member_status") == 2 ){
                                            showMsg("Already administered");
                                        }else if ( err2.getInt("member_status") == 4 ){
                                            showMsg("Already member!");
                                        }else {
                                            showMsg("Blocked!");
                                        }
                                    }catch (org.json.JSONException e){
                                        ;
                                    }
                                }
                            }
                        }
                );

            }
        }catch (org.json.JSONException e){
            ;
        }
        // A JSON error anywhere above stops building the row, but the partly filled view is still
        // returned.
        return  view_profile;
    }
    @Override
    protected boolean    onPreprocess(int cmd,View poc,JSONObject err,boolean bloaded)
    {
        Log.d("SC","onPreprocess cmd="+String.valueOf(cmd));
        try{
            // When the item has an id, it becomes id_2, the paging id getUrl sends. Example: id
            // 120 with mode 0 and bloaded false sets id_2 to 120 and returns true. For modes other
            // than 0 and 1, or items without an id, bloaded is returned unchanged.
            if ( err.has("id") ) {
                id_2 = err.getInt("id");
                if ( mode == 0 && !bloaded )
                    bloaded = true;
                if ( mode == 1 && !bloaded )
                    bloaded = true;
            }
        }catch (org.json.JSONException e){
            ;
        }
        Log.d("SC", "onPreprocess done cmd=" + String.valueOf(cmd));
        return bloaded;
    }
    @Override
    protected void    onPostAction(int cmd,View poc,boolean error)
    {
        if ( cmd == 56 ){
            Log.d("SS","cmd="+String.valueOf(cmd));
            // Only the first command 56 result is checked, guarded by the get_profile flag.
            if ( !get_profile ){
                get_profile = true;
                Log.d("SS","1 cmd="+String.valueOf(cmd));
                ll_linear = (LinearLayout)TitleView.findViewById(R.id.id_photo);
                if ( json != null ){
                    Log.d("SS", "2. cmd=" + String.valueOf(cmd));
                    // A null json means InsertItems never stored a 56 result. Both null and an
                    // empty array switch the header selection to the timeline tab and request
                    // command 57.
                    if ( json.length() == 0 ){
                        list_type = 57;
                        Log.d("SS","3. cmd="+String.valueOf(cmd));
                        if ( ll_linear != null )
                            ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                        ll_linear = (LinearLayout)TitleView.findViewById(R.id.id_timeline);
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                        TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        do_server_action(list_type, null, null);
                    }
                }else{
                    list_type = 57;
                    Log.d("SS","3. cmd="+String.valueOf(cmd));
                    if ( ll_linear != null )
                        ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkergreen));
                    ll_linear = (LinearLayout)TitleView.findViewById(R.id.id_timeline);
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                    TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    do_server_action(list_type,null,null);
                }
            }
        }
        // Runs for every command: resets last_index and hides the header progress indicator before
        // the base class handles the result.
        last_index = -1;
        TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
        super.onPostAction(cmd,poc,error);
    }
    /**
     * Handles the contact dialog opened when an admin request has require_contact 1.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    try {
                        EditText edit_contact_persons = (EditText)(lview.findViewById(R.id.venue_contact));
                        View view = (View)lview.getTag(); // the list item view the dialog was opened for
                        JSONObject err = ((JSONObject)view.getTag());
                        // Stored in the row's JSON so that getUrl sends it as info for command 36.
                        err.put("venue_contact",edit_contact_persons.getText().toString());
                        Button btn = (Button)(view.findViewById(R.id.admin_request));
                        btn.setBackgroundColor(Color.rgb(0, 255, 0));
                        if (!do_server_action(36, view, null)) {
                            showMsg("process busy!");
                        }else{
                            // Unlike the direct click path, this message does not depend on
                            // administered.
                            showMsg("Request to be administrator");
                        }
                    }catch (org.json.JSONException e){
                        ;
                    }
                    break;
                // No request is sent, and the button keeps its look.
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };
}
