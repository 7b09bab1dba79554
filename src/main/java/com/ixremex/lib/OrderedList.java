/*
 * Shows a venue's orders in a tabbed pager, with a row of status filter buttons and, for admins, a
 * dialog that toggles the venue's ordering flow. onCreate reads the caller's extras and builds the
 * header, the pager adapter and the buttons. Each button sets the status filter on the adapter's
 * myOrderedItem page and calls RefreshTop. The flags order_flow_ready and lock_charge_update are
 * shared by the header icon, the admin dialog and the updateOrderReady task, whose onPostExecute
 * redraws the buttons. UpdateHandler handles messages from myOrderedItem, either clearing its last
 * status or opening CafeActivity for the selected order.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderedList extends AppCompatActivity {
    public cafePagerAdapter pageAdapter;
    ViewPager pager;
    /**
     * Index of the pager page last selected, kept up to date by the page-change listener set in
     * onCreate.
     */
    private int CurrentPage=0;
    private boolean isNotActivate = true;
    private String nearby_svr = "";

    private String userid = "";
    private String venueid = "";
    private String Name="";
    private boolean bOrder;
    private boolean badmin=false;
    /**
     * Stops a second updateOrderReady from starting while one is in flight; it is set in
     * dialogClickListener and cleared in onPostExecute.
     */
    private boolean bloading=false;
    private UpdateHandler mUpdateHandler = new UpdateHandler();
    private ImageView iv;
    private ActionBar actionBar;
    /**
     * The status button currently highlighted. Each click first restores this button to
     * darkergreen and then highlights the clicked one, so the highlight moves from button to
     * button.
     */
    private Button lastbut=null;

    /**
     * Venue settings passed in as "1"/"0" strings and changed from the admin dialog.
     * order_flow_ready decides whether the waiting, preparing and ready buttons show and whether
     * the last button means Paid or Done.
     */
    private boolean lock_charge_update=false;
    private boolean order_flow_ready=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHandler helper = BravivexApplication.getHelper(getApplicationContext());
        nearby_svr = helper.get_nearby_svr();
        isNotActivate = helper.isActivate();

        // The stored user_id is only a default: when extras are present, USERID replaces it, and a
        // missing key becomes an empty string through the null check below.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((Context)(getApplicationContext()));
        this.userid = prefs.getString("user_id", "");

        //extract from the saved variable
        Bundle b = getIntent().getExtras();
        // All layout and wiring happens inside this block, so an Intent without extras leaves the
        // activity with no content view.
        if (b != null) {
            userid = b.getString("USERID");
            bOrder = b.getBoolean("ORDER",false);
            badmin = b.getBoolean("ADMIN",false);
            if(userid==null) userid="";
            venueid = b.getString("VENUEID");
            if(venueid==null) venueid="";

            // Only exactly "1" turns a flag on; any other value or a missing key leaves it false.
            String slock_charge_update = b.getString("lock_charge_update","0");
            if(slock_charge_update.equals("1"))
                lock_charge_update=true;


            String sorder_flow_ready = b.getString("order_flow_ready","0");
            if(sorder_flow_ready.equals("1"))
                order_flow_ready=true;


            Name = b.getString("NAME","");
            if(Name==null) Name="";

            setContentView(R.layout.myordered_menu);
            TextView tv = findViewById(R.id.tv_location);
            tv.setText(Name);

            iv = (ImageView) findViewById(R.id.venue_open_close);
            // The default icon comes from the layout; only the ready state swaps it here.
            if(order_flow_ready)
                iv.setImageResource(R.drawable.ready);

            // Only admins can tap the open/closed icon to edit the two venue flags. The inflated
            // layout is kept in ReadyToOrder so that dialogClickListener can read its check boxes
            // after Yes is pressed, and the boxes start from the current flag values.
            if(badmin) {
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(OrderedList.this);
                        builder.setMessage("Rating:");

                        LayoutInflater inflater = (LayoutInflater) OrderedList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        ReadyToOrder = inflater.inflate(R.layout.ready2order, null);
                        CheckBox ck1 = ReadyToOrder.findViewById(R.id.ready2order);
                        CheckBox ck2 = ReadyToOrder.findViewById(R.id.lock_change);

                        ck2.setChecked(lock_charge_update);
                        ck1.setChecked(order_flow_ready);

                        builder.setView(ReadyToOrder);
                        // This second setMessage replaces the earlier "Rating:" text.
                        builder.setMessage("Select")
                                .setPositiveButton("Yes", dialogClickListener)
                                .setNegativeButton("No", dialogClickListener)
                                .show();
                    }
                });
            }

            actionBar = OrderedList.this.getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            String venue_url_link = b.getString("URL");
            String locality = b.getString("locality");
            if(locality==null)
                locality="";
            String city = b.getString("city");
            if(city==null)
                city="";

            AQuery aq = new AQuery(this);
            // A missing URL and an empty URL both fall back to the default icon.
            if(venue_url_link==null)
                venue_url_link="https://cdn.example/images/default_icon.png";

            if(venue_url_link.length()==0)
                venue_url_link="https://cdn.example/images/default_icon.png";

            // AQuery loads the image asynchronously with caching enabled and a target width of
            // 200.
            aq.id(R.id.venue_image_profile).progress(null).image(venue_url_link, true, true, 200, 0, null, 0, 1.0F);

            // Joins the non-empty parts with a comma: locality "Soho" and city "London" give
            // "Soho, London", a city alone gives "London", and when both are empty the field stays
            // blank.
            String loc_text = "";
            if(locality.length()>0) loc_text = locality;
            if(city.length()>0) {
                if(loc_text.length()>0)
                    loc_text += ", ";
                loc_text += city;
            }
            aq.id(R.id.tv_locality).text(loc_text);

            // The adapter owns the myOrderedItem page, which the buttons and the handler below
            // modify directly.
            pageAdapter = new cafePagerAdapter(getSupportFragmentManager(),nearby_svr, venueid, userid, Name, bOrder, badmin);

            // Without the order flow the list starts on DONE, which matches the paid button being
            // pre-selected as "Done" further down.
            if(!order_flow_ready)
                pageAdapter.myOrderedItem.order_status = "DONE";

            // Gives myOrderedItem the handler whose messages UpdateHandler processes.
            pageAdapter.myOrderedItem.mHandler = mUpdateHandler;
            pager = findViewById(R.id.myViewPager);
            pager.setAdapter(pageAdapter);
            // Keeps up to five pages on each side of the current one alive, so switching tabs does
            // not recreate them.
            pager.setOffscreenPageLimit(5);
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int arg0) { }
                public void onPageScrolled(int arg0, float arg1, int arg2) { }
                public void onPageSelected(int arg0) { CurrentPage=arg0; }
            });

            // Every status button follows the same steps: un-highlight lastbut, highlight itself,
            // set the filter on myOrderedItem, jump to page 0 and refresh. lastbut starts at this
            // button, so its colour is reset on the first click elsewhere.
            Button but = findViewById(R.id.waiting_id);
            if(!order_flow_ready)
                but.setVisibility(View.GONE);
            lastbut = but;
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(lastbut!=null)
                        lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                    lastbut = (Button)v;

                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
                    // Waiting maps to the ORDERED status, and it is the only button that also
                    // copies badmin onto the page.
                    pageAdapter.myOrderedItem.order_status = "ORDERED";

                    pageAdapter.myOrderedItem.badmin = badmin;
                    // Switching to page 0 before RefreshTop puts the filtered list in view.
                    pager.setCurrentItem(0);
                    pageAdapter.myOrderedItem.RefreshTop();
                }
            });

            but = findViewById(R.id.preparing_id);
            if(!order_flow_ready)
                but.setVisibility(View.GONE);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(lastbut!=null)
                        lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                    lastbut = (Button)v;

                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));

                    pageAdapter.myOrderedItem.order_status = "PREPARING";
                    pager.setCurrentItem(0);
                    pageAdapter.myOrderedItem.RefreshTop();
                }
            });

            // Cancel stays visible whether or not the order flow is on.
            but = findViewById(R.id.cancel_id);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(lastbut!=null)
                        lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                    lastbut = (Button)v;

                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));


                    pageAdapter.myOrderedItem.order_status = "CANCELED";

                    pager.setCurrentItem(0);
                    pageAdapter.myOrderedItem.RefreshTop();
                }
            });

            but = findViewById(R.id.ready_id);
            if(!order_flow_ready)
                but.setVisibility(View.GONE);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(lastbut!=null)
                        lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                    lastbut = (Button)v;
                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));

                    pageAdapter.myOrderedItem.order_status = "READY";
                    pager.setCurrentItem(0);
                    pageAdapter.myOrderedItem.RefreshTop();
                }
            });

            but = findViewById(R.id.paid_id);
            // Without the order flow this button is relabelled Done and starts highlighted,
            // replacing the waiting button as lastbut.
            if(!order_flow_ready) {
                lastbut = but;
                lastbut.setText("Done");
                lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
            }

            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(lastbut!=null)
                        lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                    lastbut = (Button)v;
                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
                    // The status is chosen from the flag at click time, so this button follows any
                    // change made through the dialog.
                    if(order_flow_ready)
                        pageAdapter.myOrderedItem.order_status = "PAID";
                    else
                        pageAdapter.myOrderedItem.order_status = "DONE";
                    pager.setCurrentItem(0);
                    pageAdapter.myOrderedItem.RefreshTop();
                }
            });

            if(userid.equals("test.account@example.com"))
                isNotActivate = true;

            LinearLayout ll = (LinearLayout) findViewById(R.id.event_list_buttons3);
            // Ads load only when isNotActivate is true; otherwise the ad view is disabled and
            // removed from its container, and the container is hidden.
            if(isNotActivate) {
                AdView mAdView = (AdView) findViewById(R.id.adView1);
                if (mAdView != null) {
                    mAdView.setAdListener(new ToastAdListener(this));
                    AdRequest adRequest = new AdRequest.Builder().build();

                    mAdView.loadAd(adRequest);
                }
            }
            else {
                AdView mAdView = (AdView) findViewById(R.id.adView1);
                if (mAdView != null) {
                    mAdView.setEnabled(false);
                    mAdView.setVisibility(View.GONE);

                    View viewToRemove = findViewById(R.id.adView1);
                    if(ll!=null) {
                        ll.removeView(viewToRemove);
                        ll.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Inflated again each time the admin dialog opens; dialogClickListener reads the check boxes
     * from the most recent copy.
     */
    private View ReadyToOrder;
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                CheckBox ck1 = ReadyToOrder.findViewById(R.id.ready2order);
                CheckBox ck2 = ReadyToOrder.findViewById(R.id.lock_change);

                // Ignores Yes while an update is still running; onPostExecute clears the guard.
                if (bloading == false) {
                    bloading = true;

                    // From Honeycomb on, AsyncTask.execute runs tasks one after another, so the
                    // thread pool executor is requested explicitly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new updateOrderReady(ck1.isChecked(), ck2.isChecked()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OrderedList.this);
                    else
                        new updateOrderReady(ck1.isChecked(), ck2.isChecked()).execute(OrderedList.this);
                }
            }
        }
    };

    /**
     * Created with the activity, so it runs on the main thread's Looper and can touch views and
     * start activities.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    // 600 clears the status the page last remembered.
                    case 600:
                        pageAdapter.myOrderedItem.last_order_status="";
                        break;
                    case 400:
                            // 400 carries a venue JSON object and opens CafeActivity for the
                            // page's current order and venue. lat and lng arrive as strings and
                            // are parsed to doubles, so a missing or non-numeric value throws and
                            // is only logged below.
                            JSONObject venue_details = (JSONObject) msg.obj;

                            Intent intent = new Intent(OrderedList.this, CafeActivity.class);
                            intent.putExtra("LAT", Double.valueOf(venue_details.getString("lat")));
                            intent.putExtra("LNG", Double.valueOf(venue_details.getString("lng")));
                            intent.putExtra("NAME", venue_details.getString("name"));
                            intent.putExtra("URL", venue_details.getString("venue_url_link"));
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrderedList.this);
                            // The user's own position is stored as floats and widened to double; 0
                            // is used when none is saved.
                            intent.putExtra("SLAT", (double) prefs.getFloat("lat", 0));
                            intent.putExtra("SLNG", (double) prefs.getFloat("lng", 0));
                            intent.putExtra("USERID", userid);
                            intent.putExtra("CUSERID", venue_details.getString("userid"));
                            intent.putExtra("orderid", pageAdapter.myOrderedItem.cur_orderid);
                            intent.putExtra("VENUETYPE", venue_details.getString("venue_type"));
                            intent.putExtra("VENUEID", pageAdapter.myOrderedItem.cur_venueid);
                            intent.putExtra("ORDER_READONLY", false);
                            intent.putExtra("SUBSCRIBE", true);
                            startActivity(intent);
                        break;
                }

            } catch (Exception e) {
                // Any failure, including JSON or number errors, is logged with the message code
                // and then swallowed.
                Log.e("CBACT", "Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
            }
        }
    }

    /**
     * The up arrow enabled in onCreate closes this activity instead of navigating to a parent.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle button activities
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class updateOrderReady extends AsyncTask<Context, Void, JSONArray> {
        boolean block_change;
        boolean bready2order;
        /**
         * Captures the check box states at click time, so later changes in the dialog do not
         * affect this request.
         */
        updateOrderReady(boolean ready2order, boolean lock_change) {
            block_change = lock_change;
            bready2order = ready2order;
        }

        protected JSONArray doInBackground(Context... params) {
            String str0 = nearby_svr + "bravivex/update_ready2order.php?userid=" + userid + "&venueid="+venueid+"&lock_change="+String.valueOf(block_change?1:0)+"&ready2order="+String.valueOf(bready2order?1:0);
            Log.d("WS", str0);

            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            return null;
        }

        protected void onPostExecute(final JSONArray jo) {

            // A null result only releases the loading guard; the flags and views stay as they
            // were.
            if(jo==null) { bloading = false; return; }
            // An empty array also leaves everything unchanged. getJSONObject(0) throws if the
            // first element is not an object, which skips the updates but still reaches the reset
            // of bloading.
            if(jo.length()>0) {

            try {
                jo.getJSONObject(0);
                // The flags are committed only after the result is accepted; the icon and buttons
                // are then redrawn to match.
                lock_charge_update=block_change;
                order_flow_ready = bready2order;

                if(bready2order)
                    iv.setImageResource(R.drawable.ready);
                else
                    iv.setImageResource(R.drawable.notready);

                // The waiting, preparing and ready buttons appear only when the order flow is on;
                // cancel and paid keep their visibility.
                Button but = findViewById(R.id.waiting_id);
                if(!order_flow_ready)
                    but.setVisibility(View.GONE);
                else
                    but.setVisibility(View.VISIBLE);

                Button but2 = findViewById(R.id.preparing_id);
                if(!order_flow_ready)
                    but2.setVisibility(View.GONE);
                else
                    but2.setVisibility(View.VISIBLE);

                Button but3 = findViewById(R.id.ready_id);
                if(!order_flow_ready)
                    but3.setVisibility(View.GONE);
                else
                    but3.setVisibility(View.VISIBLE);

                // Resets the filter and the highlighted button to the last step, PAID with the
                // flow and DONE without it, as onCreate does; the list is not refreshed here.
                if(order_flow_ready)
                    pageAdapter.myOrderedItem.order_status = "PAID";
                else
                    pageAdapter.myOrderedItem.order_status = "DONE";

                but3 = findViewById(R.id.paid_id);

                if(lastbut!=null)
                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkergreen));

                lastbut = but3;
                if(!order_flow_ready) {
                    lastbut.setText("Done");
                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
                }
                else {
                    lastbut.setText("Paid");
                    lastbut.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
                }
            } catch (JSONException e) {
            }
            }

            bloading = false;
        }

    }
}
