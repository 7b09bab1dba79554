/*
 * Shows a paged list of requester cards for one venue and user, each with a profile image, a name
 * and an approve button. Reaching the bottom of the scroll view starts a getNews task, and its
 * onPostExecute turns each JSON item into a card through InsertNewsLayer. The cursor fields idno,
 * fidno and mode are shared between the scroll listener, the task and the insertion code.
 * card_index tracks where the next child goes in rl. Approve clicks start getApprove, and
 * onConfigurationChanged resizes every row kept in DayArrays.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bravivex.lib.MyScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestedList extends Fragment {
    private LinearLayout rl;
    /**
     * Guards against overlapping loads: it is set before any getNews starts and cleared only in
     * onPostExecute.
     */
    private boolean bloading = false;
    public boolean bfirst_loaded = false;
    private boolean loadnow = false;
    int horiz_index = 0;
    int xwidth, yheight;
    /**
     * Next child position in rl; the title row takes index 0, so cards start at 1.
     */
    int card_index = 0;
    /**
     * idno ends up as the id of the last item handled; fidno holds the first item's id from a mode
     * 0 or 1 page; mode picks the request kind (0 first page, 1 uses fidno, 2 continues after
     * idno).
     */
    private int idno=0, fidno=0,mode=0;
    private String venueid;        // this venueid belong to this page
    public String userid;
    public View TitleView;
    public boolean edit_enabled = false;
    public View BottomView=null;
    String moduleid="ucafe";
    private String nearby_svr;
    /**
     * Every row whose layoutday child is resized on a configuration change: the title, each card
     * and the bottom loader.
     */
    private ArrayList<View> DayArrays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fields outlive the view, so they are reset each time the view is rebuilt.
        idno=0;fidno=0;mode=0;
        card_index=0;bloading=false;bfirst_loaded=false;loadnow=false;
        // The arguments bundle must be set, or these reads throw.
        venueid = getArguments().getString("venueid");
        userid = getArguments().getString("userid");
        moduleid = getArguments().getString("moduleid");
        if (moduleid == null)
            moduleid = "ucafe";
        // The server base is joined directly to "bravivex/...", so it must end with a path
        // separator.
        nearby_svr = getArguments().getString("solat_svr");
        DayArrays = new ArrayList<View>();

        View v =  inflater.inflate(R.layout.fasting_calendar, container, false);
        MyScrollView sv;
        sv = (MyScrollView)v.findViewById(R.id.fragment_scroll_id);
        sv.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
                View view = (View) v.getChildAt(v.getChildCount() - 1);
                // Distance from the viewport's bottom to the last child's bottom. For example, a
                // child spanning 0 to 2000 with a height of 800 and scrollY 1200 gives 2000 - (800
                // + 1200 + 0) = 0.
                int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));

                if (diff == 0) {
                    Log.d("WS", "MyScrollView: Bottom has been reached");
                    if(!bloading){
                        bloading = true;
                        if(BottomView != null){
                            BottomView.setVisibility(View.VISIBLE);
                        }
                        // No id seen yet means nothing has loaded, so this requests the first
                        // page; otherwise it pages on from idno.
                        if (idno == 0){
                            mode=0;
                        }else{
                            mode=2;
                        }

                        // executeOnExecutor exists only from API 11. It runs the task on the
                        // thread pool instead of the serial default.
                        if(Build.VERSION.SDK_INT>=11){
                            new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
                        }else{
                            new getNews().execute(getActivity());
                        }
                    }
                }

                if(v.getScrollY() == 0){
                    Log.d("WS", "MyScrollView: top has been reached");
                }
            }
        });
        rl = (LinearLayout) v.findViewById(R.id.big_frame);

        View vw = inflater.inflate(R.layout.layerui, null);
        xwidth = getWidth(getActivity());
        yheight = 530;
        // The loading row sits at index 0, and card_index becomes 1.
        TitleView = InsertTitle(vw);
        DayArrays.add(TitleView);
        rl.addView(vw, card_index++);

        yheight = 330;

        // Without loadnow, the first page waits until a caller invokes firstLoad.
        loadnow = getArguments().getBoolean("loadnow",false);
        if(loadnow){
            firstLoad();
        }
        return v;
    }

    public class getNews extends AsyncTask<Context, Void, JSONArray> {

        getNews() {}

        @Override
        protected JSONArray doInBackground(Context... params) {

            String st;
            JSONArray json=null;

            st = nearby_svr + "bravivex/getrequester.php?userid=" + userid + "&venueid=" + venueid + "&mode=" +String.valueOf(mode)+ "&id=" +String.valueOf(idno);
            // Mode 1 sends fidno in place of idno as the id parameter.
            if (mode == 1)
                st = nearby_svr + "bravivex/getrequester.php?userid=" + userid + "&venueid=" + venueid + "&mode=" +String.valueOf(mode)+ "&id=" +String.valueOf(fidno);
            Log.d("WS",st);
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return json;
        }

        @Override
        protected void onPostExecute(final JSONArray json) {
            int i;

            if (json != null) {
                JSONObject jsonobj;

                for (i = 0; i < json.length(); i++) {
                    try {
                        jsonobj = json.getJSONObject(i);
                        // After the loop, idno is the id of the last item. For example, ids 50,
                        // 49, 48 leave idno 48 and, in mode 0, fidno 50.
                        idno = jsonobj.getInt("id");
                        if((mode == 0) && i==0){
                            fidno = idno;
                        }                       // 1st time fetching and get latest newest of idno
                        if ((mode == 1) && i == 0) // before and scroll top and fetch again, newest no. = old start no
                            fidno = idno;
                        InsertNewsLayer(json.getJSONObject(i));
                    } catch (JSONException e) {}
                }
            }
            // Cleared even when json is null, so a later scroll can start another load.
            bloading = false;
            // The bottom loader is created once, on the first completed load, and is reused
            // afterwards.
            if(BottomView == null)
                BottomView = InsertBottomLayer();
            TitleView.setVisibility(View.GONE);
            BottomView.setVisibility(View.GONE);
        }
    }


    public class getApprove extends AsyncTask<Context, Void, JSONArray> {

        Button but;
        String venueid,app_userid,mode;
        /**
         * mode here is the row's req_status string and is sent as the mode query value.
         */
        getApprove(String venue,String user, String req_mode,Button bt)
        {    venueid=venue;
             app_userid=user;
             but = bt;
             mode=req_mode;
        }

        @Override
        protected JSONArray doInBackground(Context... params) {

            String st;
            JSONArray json=null;

            st = nearby_svr + "bravivex/approverequester.php?userid="+app_userid+"&venueid=" + venueid + "&moduleid=" + moduleid + "&mode="+mode;
            Log.d("WS",st);
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return json;
        }

        @Override
        protected void onPostExecute(final JSONArray json) {
            // The button is hidden only when a result array arrives.
            if (json != null) {
                but.setVisibility(View.GONE);
            }

        }
    }

    public void firstLoad(){
        // Runs at most once per view; the bloading flag also keeps the scroll listener from
        // starting a second load alongside it.
        if(!bfirst_loaded){
            bfirst_loaded=true;
            bloading = true;
            if(Build.VERSION.SDK_INT>=11){
                new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
            }else{
                new getNews().execute(getActivity());
            }
        }
    }

    void InsertNewsLayer(final JSONObject bObj)
    {
        try {
            View v;

            String profile_url = bObj.getString("profile_url");
            // A missing or non-integer id throws here, so the card is skipped.
            bObj.getInt("id");

            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.admin_requester, null);

            LinearLayout ll_menu_row = (LinearLayout)v.findViewById(R.id.layoutday);
            // The 4-pixel margins on each side plus the width of xwidth-8 span the screen; the row
            // height is 110 pixels.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth-8,110);
            lp.setMargins(4,1,4,1);
            ll_menu_row.setLayoutParams(lp);

            DayArrays.add(v);
            TextView time_tt = (TextView) v.findViewById(R.id.tv_displayname);
            String str_name = bObj.getString("displayname");
            // A displayname read as the text "null" falls back to showing the userid.
            if(str_name.equals("null")){
                time_tt.setText(bObj.getString("userid"));
            }else{
                time_tt.setText(str_name);
            }

            TextView cb = (TextView) v.findViewById(R.id.tv_arrow);
            TextView  tt = (TextView) v.findViewById(R.id.tv_venue);
            tt.setText(bObj.getString("name"));
            Button but=(Button)v.findViewById(R.id.id_approve);
            // The whole row object rides on the button, so the click handler can read venueid,
            // userid and req_status from it.
            but.setTag(bObj);
            but.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    JSONObject obj = (JSONObject) v.getTag();
                    try {
                        String mode = obj.getString("req_status");
                        if(Build.VERSION.SDK_INT>=11){
                            new getApprove(obj.getString("venueid"),obj.getString("userid"),mode, (Button)v).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
                        }else{
                            new getApprove(obj.getString("venueid"),obj.getString("userid"),mode, (Button)v).execute(getActivity());
                        }
                        Log.d("WS",obj.getString("name"));
                    } catch (JSONException e) {
                    }
                }
            });

            AQuery av = new AQuery(v);
            ImageOptions opts  = new ImageOptions();
            // AQuery loads profile_url into profile_image with rounding option 2.
            opts.round=2;
            av.id(R.id.profile_image).image(profile_url,opts);
            ImageView iv=(ImageView)v.findViewById(R.id.profile_image);
            // Mode 2 inserts just above the last child, the bottom loader. For example, with cards
            // at 1..3, the loader at 4 and card_index 5, the card goes to 4. Mode 1 inserts right
            // under the title, and mode 0 appends.
            if (mode==2) {
                if (card_index > 2)
                    rl.addView(v, card_index - 1);
            } else {
                if(mode==1){
                    rl.addView(v, 1);
                }else
                    rl.addView(v, card_index);
            }
            card_index++;
        } catch (JSONException e1) {}
    }

    View InsertTitle(View ll)
    {
        horiz_index=0;
        View rowview;

        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowview = vi.inflate(R.layout.loading, null);
        LinearLayout layer_view = (LinearLayout) ll.findViewById(R.id.layer_id);
        // The loading row goes into the layer_id container of the passed view, not directly into
        // rl.
        layer_view.addView(rowview, horiz_index);
        LinearLayout ll_day = (LinearLayout)rowview.findViewById(R.id.layoutday);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth,70);
        ll_day.setLayoutParams(lp);
        horiz_index++;
        return rowview;
    }

    View InsertBottomLayer()
    {
        View rowview;
        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowview = vi.inflate(R.layout.loading, null);
        DayArrays.add(rowview);
        LinearLayout ll_day = (LinearLayout)rowview.findViewById(R.id.layoutday);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth,70);
        ll_day.setLayoutParams(lp);
        // Appended after all current cards and registered for resizing.
        rl.addView(rowview, card_index);
        card_index++;
        return rowview;
    }

    public int getScreenOrientation()
    {
        // Returns 0 for any orientation that is neither portrait nor landscape.
        if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return Configuration.ORIENTATION_PORTRAIT;

        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return Configuration.ORIENTATION_LANDSCAPE;
        else
            return 0;
    }

    @SuppressWarnings("deprecation")
    public static int getWidth(Context mContext){
        int width=0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Display.getSize exists from API 13; older devices use the deprecated getWidth. Both give
        // pixels.
        if(Build.VERSION.SDK_INT>=13){
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }else{
            width = display.getWidth();
        }

        return width;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        for (int i = 0; i < DayArrays.size(); i++) {
            View v = DayArrays.get(i);
            xwidth = getWidth(getActivity());
            LinearLayout ll_menu_row = (LinearLayout)v.findViewById(R.id.layoutday);
            // Every entry in DayArrays gets the card row parameters.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth-8,110);
            lp.setMargins(4,1,4,1);
            ll_menu_row.setLayoutParams(lp);
        }
    }
}
