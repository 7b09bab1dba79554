/*
 * Lets a user book an appointment with a doctor, or, when the "change" extra is true, edit an
 * existing appointment request. onCreate reads the intent extras and a JSON description of the
 * doctor (plus, in change mode, of the pending request) and fills the doctor card. It keeps the
 * chosen date and time in the e* fields, which both picker dialogs overwrite and re-render into
 * appointDate. Submitting sends the venue, user, id_2, the displayed date text and the message
 * through ChkServer, whose replies arrive at activity_handleMessage through mUpdateHandler. In
 * change mode a doctor picker started with request code 1000 can replace jsonObj and id_2 through
 * onActivityResult.
 */
package com.ixremex.lib;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeAppointmentActivity  extends baseActivity {
    /**
     * onCreate swaps this for nearby_svr2 on a random one-in-two draw; ChkServer is built with
     * nearby_svr2 directly.
     */
    private String nearby_svr ="https://www.clinic-portal.example/";
    private String nearby_svr2 ="https://www.clinic-portal.example/";

    protected DatabaseHandler mOpenHelper;
    /**
     * eMonth is zero-based like Calendar.MONTH (January is 0), so every display adds 1; onCreate
     * overwrites these defaults with tomorrow's date.
     */
    private int eYear = 2018;  private int eMonth = 1;  private int eDay = 1;
    /**
     * eHour is 24-hour (0 to 23), the same range TimePickerDialog reports as hourOfDay.
     */
    private int eHour = 12;  private int eMinute = 0;   private int eSecond = 0;
    /**
     * Submission is refused until this is true; either picker sets it, as does loading an existing
     * request in change mode.
     */
    private boolean date_selected = false;

    private TextView appointDate;
    protected ChkServer chkServer = null;

    protected String venueid="";
    protected String user_id="";
    protected String docid="";
    /**
     * The doctor's "idno" from jsonObj, sent as the doctor id; replaced when another doctor is
     * picked.
     */
    protected String id_2 = "";
    protected int notify_id = 0;

    /**
     * Doctor data from the "jso" extra; in change mode it first also carries the request's fields.
     */
    protected JSONObject jsonObj = null;

    protected String icnum;
    /**
     * True when editing an existing request; this hides the message field for nothing and relabels
     * submit as Save.
     */
    protected boolean change = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.appointment_activity);
        disable_ads();

        mOpenHelper = BravivexApplication.getHelper(this);

        // default appointment date is tomorrow
        Calendar c = Calendar.getInstance();
        // Adding to DATE rolls month and year over, so on 31 December the default becomes 1
        // January of the next year.
        c.add(Calendar.DATE, 1);
        eMonth = c.get(Calendar.MONTH);
        eDay = c.get(Calendar.DAY_OF_MONTH);
        eYear = c.get(Calendar.YEAR);

        chkServer = new ChkServer(this, nearby_svr2, "apps");
        // Replies from chkServer are routed to activity_handleMessage through this handler.
        chkServer.mHandler = mUpdateHandler;

        // set toolbar subtitle dynamically in actionbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setSubtitle("Appointment");
        Bundle extras = getIntent().getExtras();

        if (extras != null){
            user_id  = extras.getString("userid","");
            // An empty stored identification number blocks new bookings at submit time, but not
            // changes.
            icnum = mOpenHelper.get_meta_data("profile_ic", user_id);
            venueid = extras.getString("venueid","");
            notify_id = extras.getInt("notify_id", 0);
            change = extras.getBoolean("change", false);

            // All views and listeners below are wired only when the intent carries extras.
            appointDate = (TextView) findViewById(R.id.appointment_date);

            try
            {
                // A missing or malformed "jso" throws JSONException here, which jumps to the catch
                // below and skips the change-mode setup.
                jsonObj   = new JSONObject(extras.getString("jso", ""));
                id_2 = jsonObj.optString("idno");
                if (change == false)
                {
                    // New bookings hide the message field and its note.
                    findViewById(R.id.message).setVisibility(View.GONE);
                    findViewById(R.id.appt_note).setVisibility(View.GONE);
                }

                if (change == true)
                {

                    LinearLayout lp = (LinearLayout) findViewById(R.id.request_id_profile);
                    LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Change mode inflates a notify_item card at the top of request_id_profile to
                    // show the request being edited.
                    View v = vi.inflate(R.layout.notify_item, null);
                    lp.addView(v,0);
                    v.findViewById( R.id.action_type).setVisibility(View.GONE);
                    v.findViewById( R.id.item_count).setVisibility(View.GONE);

                    AQuery aq = new AQuery(v);

                    // Crops the loaded picture into a circle; a failed load gives a null bitmap
                    // and leaves the view as it was.
                    BitmapAjaxCallback cb = new BitmapAjaxCallback(){
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                            }
                        }};

                    String profile_url = jsonObj.getString("profile_url");
                    cb.url(profile_url).animation(-1).ratio(1);
                    aq.id(R.id.action_img).image(cb);

                    aq.id(R.id.action_name).text(jsonObj.getString("nickname"));
                    aq.id(R.id.action_desc).text("IC: " + jsonObj.getString("icnum") + "\r\n requested an appointment with:");
                    // Notes are shown only when "action" exists and is non-empty; escaped quotes
                    // (a backslash before an apostrophe) are turned back into plain apostrophes.
                    if (jsonObj.has("action") == false)
                    {
                        aq.id(R.id.info).text("On: " + jsonObj.getString("action_text"));

                    }
                    else {
                        String info1 = jsonObj.optString("action");
                        if (info1.length() > 0) {
                            info1 = info1.replace("\\'", "'");
                            aq.id(R.id.info).text("On: " + jsonObj.getString("action_text") + "\r\nNotes: " + info1);
                        } else
                            aq.id(R.id.info).text("On: " + jsonObj.getString("action_text"));
                    }

                    // action_text is dd/MM/yyyy hh:mm AM/PM or dd/MM/yyyy h:mm AM/PM
                    eYear = Integer.valueOf(jsonObj.optString("action_text").substring(6,10));
                    // Fixed offsets read the date: for "05/03/2019 02:30 PM", substring(6,10) is
                    // "2019", (0,2) is "05" and (3,5) is "03", so eMonth becomes 2.
                    eDay = Integer.valueOf(jsonObj.optString("action_text").substring(0,2));
                    eMonth = (Integer.valueOf(jsonObj.optString("action_text").substring(3,5))).intValue()-1;

                    // A colon at index 13 means a two-digit hour: "02:30 PM" gives hour 2 then PM
                    // makes it 14; for "2:30 PM" index 13 is '3', so the hour is read from
                    // (11,12), minutes from (13,15) and the suffix from (16,18). PM adds 12 only
                    // below 12, so "12:xx PM" stays 12.
                    if (jsonObj.optString("action_text").charAt(13)==':') {
                        eHour = Integer.valueOf(jsonObj.optString("action_text").substring(11,13));
                        eMinute = Integer.valueOf(jsonObj.optString("action_text").substring(14,16));

                        if (jsonObj.optString("action_text").substring(17,19).equals("PM") && eHour<12) eHour +=12;
                    }
                    else { // single-digit hour
                        eHour = Integer.valueOf(jsonObj.optString("action_text").substring(11,12));
                        eMinute = Integer.valueOf(jsonObj.optString("action_text").substring(13,15));

                        if (jsonObj.optString("action_text").substring(16,18).equals("PM") && eHour<12) eHour +=12;
                    }

                    // Renders a 12-hour time: eHour 14, eMinute 30 gives "2:30 PM", and 12 gives
                    // "12:xx PM"; the same logic is repeated in both picker callbacks.
                    String AM_PM ;
                    if (eHour > 12) {
                        AM_PM  = String.format("%d:%02d %s", eHour - 12, eMinute, "PM");
                    } else if (eHour == 12) {
                        AM_PM  = String.format("%d:%02d %s",eHour,eMinute,"PM");
                    }
                    else {
                        AM_PM  = String.format("%d:%02d %s",eHour,eMinute,"AM");
                    }
                    // This text, such as "05/03/2019 2:30 PM", is exactly the date string sent
                    // with the appointment, so its layout matters.
                    appointDate.setText( String.format("%02d/%02d/%04d %s", eDay, eMonth+1, eYear,AM_PM) ) ;
                    date_selected = true;


                    // Converts elapsed seconds to the coarsest unit, rounding up at each step:
                    // 7500 becomes ceil(125) = 125 m, then ceil(2.08) = 3, shown as "3h"; 45 stays
                    // "45 seconds", and exactly 60 stays in seconds because the tests are strict.
                    double val = Double.valueOf(jsonObj.getString("lapse"));
                    String lstr = " seconds";
                    if (val > 60.0)
                    {
                        val = Math.ceil(val / 60.0);
                        lstr = "m";
                        if (val > 60.0)
                        {
                            val = Math.ceil(val / 60.0);
                            lstr = "h";
                            if (val > 24.0)
                            {
                                val = Math.ceil(val / 24.0);
                                lstr = "d";
                            }
                        }
                    }

                    aq.id(R.id.lapse_id).text("" + (int) Math.floor(val) + lstr);
                    aq.id(R.id.target_name).text(jsonObj.getString("docname"));

                    cb = new BitmapAjaxCallback(){
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            if (bm != null) {
                                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                            }
                        }};
                    cb.url(jsonObj.getString("doclink")).animation(-1).ratio(1);
                    aq.id(R.id.target_img).image(cb);
                    // The card here only displays the request, so its action buttons are hidden.
                    v.findViewById( R.id.accept_button).setVisibility(View.GONE);
                    v.findViewById( R.id.reject_button).setVisibility(View.GONE);
                    v.findViewById( R.id.block_button ).setVisibility(View.GONE);

                    ((Button)  findViewById(R.id.make_appointment)).setText("Save");

                    // Opens FindDoctorActivity in change mode with request code 1000; the chosen
                    // doctor comes back through onActivityResult.
                    Button change_specialist = (Button)  findViewById(R.id.change_specialist);
                    change_specialist.setOnClickListener( new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent resultIntent = new Intent(MakeAppointmentActivity.this, FindDoctorActivity.class);
                            resultIntent.putExtra("userid", user_id);
                            resultIntent.putExtra("APP_ID", "actif");
                            resultIntent.putExtra("change", true);
                            resultIntent.putExtra("venueid", venueid);
                            startActivityForResult(resultIntent, 1000);
                        }});

                    // Points profile_url at the doctor's picture so the doctor card below shows
                    // the doctor rather than the requester.
                    jsonObj.put("profile_url", jsonObj.optString("doclink"));

                    } else
                {
                      // New bookings cannot change the specialist from here.
                      findViewById(R.id.change_specialist).setVisibility(View.GONE);
                }

            }
            catch (JSONException e){
            }

             Random rand = new Random();
            // nextInt(2) returns 0 or 1 with equal odds; 1 switches nearby_svr to nearby_svr2.
            int rand_int1 = rand.nextInt(2);

            if (rand_int1 + 0 == 1) {
                nearby_svr = nearby_svr2;
            }

            AQuery aq = new AQuery(this);

            BitmapAjaxCallback cb = new BitmapAjaxCallback(){
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm == null) return;
                    iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }};

            String profile_url = jsonObj.optString("profile_url");
            cb.url(profile_url).animation(-1).ratio(1);
            aq.id(R.id.profile_img).image(cb);

            // Each doctor field is written only when its key exists; otherwise the layout's text
            // stays. The name is gated on "qualification", not on "name".
            String docName = jsonObj.optString("title") + " " + jsonObj.optString("name");
            if (jsonObj.has("qualification")) {
                aq.id(R.id.doctor_name).text(docName);
            }
            if (jsonObj.has("subclinic")) {
                aq.id(R.id.doctor_clinic ).text(jsonObj.optString("subclinic"));
            }
            if (jsonObj.has("expert")) {
                aq.id(R.id.doctor_expertise).text (jsonObj.optString("expert"));
            }
            if (jsonObj.has("qualification")) {
                aq.id(R.id.doctor_qualification).text (jsonObj.optString("qualification"));
            }


            Button select_date = (Button)  findViewById(R.id.select_date);
            select_date.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the current eYear, eMonth and eDay; picking a date keeps
                    // the time already chosen and re-renders appointDate.
                    final DatePickerDialog datePickerDialog = new DatePickerDialog( MakeAppointmentActivity.this,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    date_selected = true;

                                    eYear = year;
                                    eMonth = monthOfYear;
                                    eDay = dayOfMonth;

                                    String AM_PM;
                                    if (eHour > 12) {
                                        AM_PM = String.format("%d:%02d %s", eHour - 12, eMinute, "PM");
                                    } else if (eHour == 12) {
                                        AM_PM = String.format("%d:%02d %s", eHour, eMinute, "PM");
                                    } else {
                                        AM_PM = String.format("%d:%02d %s", eHour, eMinute, "AM");
                                    }
                                    appointDate.setText(String.format("%02d/%02d/%04d %s", eDay, eMonth+1, eYear,AM_PM));
                                }
                            }, eYear, eMonth, eDay);
                    datePickerDialog.show();
                }});


            Button select_time = (Button)  findViewById(R.id.select_time);
            select_time.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final false selects a 12-hour picker display, but hourOfDay still
                    // arrives as 0 to 23.
                    final TimePickerDialog timePickerDialog = new TimePickerDialog( MakeAppointmentActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            date_selected = true;

                            eHour = hourOfDay;
                            eMinute = minute;

                            String AM_PM;
                            if (eHour > 12) {
                                AM_PM = String.format("%d:%02d %s", eHour - 12, eMinute, "PM");
                            } else if (eHour == 12) {
                                AM_PM = String.format("%d:%02d %s", eHour, eMinute, "PM");
                            } else {
                                AM_PM = String.format("%d:%02d %s", eHour, eMinute, "AM");
                            }

                            appointDate.setText( String.format("%02d/%02d/%04d %s", eDay, eMonth+1, eYear, AM_PM) ) ;
                        }
                    }, eHour, eMinute, false);
                    timePickerDialog.show();
                }});


            final Button make_app = (Button)  findViewById(R.id.make_appointment);
            make_app.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: a date first, then an identification number for new
                    // bookings only.
                    if (date_selected == false)
                    {
                        chkServer.showMsg( "Please select date!" );

                    }
                    else if (change == false && icnum.length() == 0)
                    {
                        chkServer.showMsg( "Please update your identification number!" );
                    }
                    else {

                        EditText message = (EditText) findViewById(R.id.message);
                        // Disabled before sending so a second tap cannot submit the same
                        // appointment twice.
                        make_app.setEnabled(false);
                        chkServer.make_appointment(venueid, user_id, id_2, docid, appointDate.getText().toString(), message.getText().toString(), notify_id);
                    }
                }});
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the specialist picker's result with RESULT_OK is handled; a cancelled pick keeps
        // the current doctor.
        if (requestCode == 1000)
        {
            if (resultCode == RESULT_OK) {
                try {
                    // Replacing jsonObj and id_2 makes the next Save use the new doctor; the card
                    // is redrawn the same way as in onCreate, and fields whose keys are absent
                    // keep their previous text.
                    jsonObj = new JSONObject((String) intent.getStringExtra("jso"));

                         id_2 = jsonObj.optString("idno");

                        AQuery aq = new AQuery(this);

                        BitmapAjaxCallback cb = new BitmapAjaxCallback(){
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                if (bm == null) return;
                                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                            }};

                        String profile_url = jsonObj.optString("profile_url");
                        cb.url(profile_url).animation(-1).ratio(1);
                        aq.id(R.id.profile_img).image(cb);

                        String docName = jsonObj.optString("title") + " " + jsonObj.optString("name");
                        if (jsonObj.has("qualification")) {
                            aq.id(R.id.doctor_name).text(docName);
                        }
                        if (jsonObj.has("subclinic")) {
                            aq.id(R.id.doctor_clinic ).text(jsonObj.optString("subclinic"));
                        }
                        if (jsonObj.has("expert")) {
                            aq.id(R.id.doctor_expertise).text (jsonObj.optString("expert"));
                        }
                        if (jsonObj.has("qualification")) {
                            aq.id(R.id.doctor_qualification).text (jsonObj.optString("qualification"));
                        }
                } catch (JSONException e) {

                }
            }
        }
    } // onActivityResult

    // UI handler
    @Override
    protected void activity_handleMessage(Message msg)
    {
        try {
            // Logs each message code from ChkServer under the "actif" tag.
            Log.d("actif", "activity_handleMessage:" + msg.what);
            switch (msg.what) {
                // Message 165 returns the launching intent as the result with RESULT_OK and closes
                // the screen.
                case 165: {
                    // the easy way to close a Activity
                    setResult(RESULT_OK, getIntent());
                    finish();

                    break;
                }
            }
        } catch (Exception ex) {
        }
    }


} // class MakeAppointmentActivity
