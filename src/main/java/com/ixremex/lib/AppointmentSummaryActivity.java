/*
 * Shows one doctor's appointment summary. onCreate reads the caller's extras and a JSON string,
 * fills the doctor header with AQuery, and hands user, venue, doctor, date and status to an
 * AppointmentSummaryView, which loads either a list of dates or one date's appointments.
 * activity_handleMessage reacts to the codes 169, 170 and 7000: it shows or hides the back, cancel
 * and SMS buttons, and closes the activity when a 7000 message has arg1 of 1. The SMS and cancel
 * buttons open MessageTemplateActivity. Its returned text goes back through
 * send_message_to_patient, for SMS together with the syncids of rows whose JSON tag has select set
 * to 1.
 */
package com.ixremex.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.ailis.pherialize.MixedArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSummaryActivity extends baseActivity {
    protected String userid = "";
    protected String venueid = "";
    protected String docid = "";
    /**
     * Set when the jso extra merely contains an "assigned" key, whatever its value. It is copied
     * to the view and also decides whether the cancel button may appear.
     */
    protected boolean assigned = false;
    /**
     * Copied to the view, where false hides the phone section of every detail row.
     */
    protected boolean view_phone = false;
    AppointmentSummaryView appointmentSummaryView;
    /**
     * Prefix that the view joins with site and "/sc_functions.php" to build every request URL.
     */
    private String nearby_svr = "https://www.clinic-portal.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_summary_layout);
        actionBar.setSubtitle("Appointment Summary");
        disable_ads();

        // Without extras the method returns before the header, the button listeners or the summary
        // view are set up, leaving only the layout and subtitle.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        Log.d("actif", "user_profile:5");
        userid = extras.getString("userid", "");
        Log.d("actif", "user_profile:6" + userid);
        docid = extras.getString("docid", "");
        venueid = extras.getString("venueid", "");
        view_phone = extras.getBoolean("view_phone", false);
        // A missing jso extra yields an empty string, which JSONObject rejects with JSONException.
        // The catch then skips the header and all button wiring, but the summary view below is
        // still created.
        String jsonInfoStr = extras.getString("jso", "");
        try {
            JSONObject jso = new JSONObject(jsonInfoStr);
            if (jso.has("assigned"))
                assigned = true;
            AQuery aq = new AQuery(this);
            String profile_url = jso.optString("profile_url");
            // On a successful download the image is replaced by getCirclularBitmap's result. A
            // null bitmap returns early and leaves the ImageView as it was.
            BitmapAjaxCallback callback=new BitmapAjaxCallback(){
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
                    if (bm == null) return;
                    iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                }
            };
            callback.url(profile_url).animation(AQuery.FADE_IN).ratio(1);
            aq.id(R.id.profile_img).image(callback);
            // optString gives "" for a missing key, so with only a name present the text starts
            // with a space.
            String title_name = jso.optString("title") + " " + jso.optString("name");
            // The name is written only when a qualification key exists. When the expert or
            // qualification keys exist, their fields are set to empty text.
            if (jso.has("qualification"))
                (aq.id(R.id.doctor_name)).text(title_name);
            if (jso.has("subclinic"))
                (aq.id(R.id.doctor_clinic)).text(jso.optString("subclinic"));
            if (jso.has("expert"))
                (aq.id(R.id.doctor_expertise)).text("");
            if (jso.has("qualification"))
                (aq.id(R.id.doctor_qualification)).text("");

            // All three buttons start hidden; a 170 message from the view is what makes them
            // visible.
            findViewById(R.id.back_id).setVisibility(View.GONE);
            findViewById(R.id.cancel_id).setVisibility(View.GONE);
            findViewById(R.id.sms_id).setVisibility(View.GONE);

            findViewById(R.id.back_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back reloads the date list only for ACCEPTED appointments; for other
                    // statuses the click does nothing.
                    if (appointmentSummaryView.appt_status.equals("ACCEPTED")) {
                        appointmentSummaryView.get_appointment_list();
                    }
                }
            });

            findViewById(R.id.cancel_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 1081 routes the reply to onActivityResult, which sends a 2005
                    // command carrying the admin note, docid and appt_date.
                    Intent intent = new Intent(AppointmentSummaryActivity.this, MessageTemplateActivity.class);
                    intent.putExtra("admin_note", true);
                    intent.putExtra("venueid", venueid);
                    startActivityForResult(intent, 1081);
                }
            });
            findViewById(R.id.sms_id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Counts rows whose JSON tag holds select equal to 1, as toggled by a long
                    // press on a detail row. Rows without a tag or without a select key are
                    // skipped.
                    int count = 0;
                    for (int index = 0; index < appointmentSummaryView.rl.getChildCount(); index++) {
                        View tp = appointmentSummaryView.rl.getChildAt(index);
                        JSONObject jso = (JSONObject) tp.getTag();
                        if (jso != null) {
                            if (jso.has("select")) {
                                if (jso.optInt("select") == 1) {
                                    count++;
                                }
                            }
                        }
                    }
                    if (count > 0) {
                        Intent intent = new Intent(AppointmentSummaryActivity.this, MessageTemplateActivity.class);
                        intent.putExtra("admin_note", false);
                        intent.putExtra("venueid", venueid);
                        // Launched through the registered launcher, so the reply goes to the
                        // launcher callback below rather than to onActivityResult.
                        startActivityForResult.launch(intent);
                    } else {
                        showMsg("Please select patient!");
                    }
                }
            });
        } catch (JSONException e) {
        }
        Log.d("venueid", "appointsumm:" + venueid);
        // Built after the try block, so it exists even when the JSON failed to parse. It is given
        // the content root so it can look up its own scroll and frame views inside this layout.
        appointmentSummaryView = new AppointmentSummaryView(this, findViewById(android.R.id.content), userid, nearby_svr, venueid);
        appointmentSummaryView.view_phone = view_phone;
        appointmentSummaryView.bfirst_loaded = false;
        appointmentSummaryView.mHandler = mUpdateHandler;
        appointmentSummaryView.docid = docid;
        appointmentSummaryView.assigned = assigned;
        // Becomes the path segment between nearby_svr and the script name in each request URL.
        appointmentSummaryView.site = "apps";
        appointmentSummaryView.appt_date = extras.getString("appt_date", "");
        // When the extra is absent the status defaults to ACCEPTED, which is what lets the back
        // button appear and work.
        appointmentSummaryView.appt_status = extras.getString("appt_status", "ACCEPTED");
        if (appointmentSummaryView.appt_status.equals("RESCHEDULED")){
            actionBar.setSubtitle("Appointment Rescheduled");
        }
        // A non-empty appt_date opens straight onto that date's appointments with command 170, and
        // the back button is hidden again. Otherwise command 169 loads the date list.
        if (appointmentSummaryView.appt_date.length() > 0) {
            findViewById(R.id.back_id).setVisibility(View.GONE);
            appointmentSummaryView.init_cmd = 170;
        } else {
            appointmentSummaryView.init_cmd = 169;
        }
        appointmentSummaryView.firstLoad();
    }

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. On RESULT_OK the callback un-selects each selected row, restoring
     * its background and collecting its syncid. It then sends sms_text to those ids as cmd 2004
     * with cancel 0; for example, two selected rows with syncids 5 and 9 give users [5, 9].
     */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                List<Integer> userids = new ArrayList<>();
                for (int index = 0; index < appointmentSummaryView.rl.getChildCount(); index++) {
                    View tp = appointmentSummaryView.rl.getChildAt(index);
                    JSONObject jso = (JSONObject) tp.getTag();
                    if (jso != null) {
                        if (jso.has("select")) {
                            try {
                                if (jso.optInt("select") == 1) {
                                    // The selection is cleared as it is read, so the next SMS
                                    // starts with nothing selected.
                                    jso.put("select", 0);
                                    tp.findViewById(R.id.color_layer).setBackgroundResource(R.color.colorPrimaryLight);
                                    userids.add(jso.optInt("syncid"));
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
                String message = data.getStringExtra("sms_text");
                MixedArray arr = new MixedArray();
                arr.put("cmd", 2004);
                arr.put("message", message);
                arr.put("users", userids);
                arr.put("cancel", 0);
                appointmentSummaryView.send_message_to_patient(arr);
            }
        });

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1080 repeats the launcher's bulk-SMS handling; code 1081 is the reply to the cancel
        // button.
        switch (requestCode) {
            case 1080:
                if (resultCode == RESULT_OK) {
                    List<Integer> userids = new ArrayList<>();
                    for (int index = 0; index < appointmentSummaryView.rl.getChildCount(); index++) {
                        View tp = appointmentSummaryView.rl.getChildAt(index);
                        JSONObject jso = (JSONObject) tp.getTag();
                        if (jso != null) {
                            if (jso.has("select")) {
                                try {
                                    if (jso.optInt("select") == 1) {
                                        jso.put("select", 0);
                                        tp.findViewById(R.id.color_layer).setBackgroundResource(R.color.colorPrimaryLight);
                                        userids.add(jso.optInt("syncid"));
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                    }
                    String message = data.getStringExtra("sms_text");
                    MixedArray arr = new MixedArray();
                    arr.put("cmd", 2004);
                    arr.put("message", message);
                    arr.put("users", userids);
                    arr.put("cancel", 0);
                    appointmentSummaryView.send_message_to_patient(arr);
                }
                break;
            case 1081:
                if (resultCode == RESULT_OK) {
                    String message = data.getStringExtra("sms_text");
                    // The note arrives under the admin_notes extra and is forwarded under the same
                    // key, alongside the message text.
                    String admin_note = data.getStringExtra("admin_notes");
                    MixedArray arr = new MixedArray();
                    arr.put("cmd", 2005);
                    arr.put("message", message);
                    arr.put("admin_notes", admin_note);
                    arr.put("docid",appointmentSummaryView.docid);
                    arr.put("appt_date",appointmentSummaryView.appt_date);
                    appointmentSummaryView.send_message_to_patient(arr);
                }
                break;
        }
    }


    @Override
    protected void activity_handleMessage(Message msg) {


        // The codes match the commands the view reports from onPostAction: 169 and 170 after a
        // load, 7000 after a message send.
        switch (msg.what) {
            case 169:
                try {
                    findViewById(R.id.back_id).setVisibility(View.GONE);
                    findViewById(R.id.cancel_id).setVisibility(View.GONE);
                    findViewById(R.id.sms_id).setVisibility(View.GONE);
                } catch (Exception e) {

                }
                break;
            case 170:
                try {
                    // Back is offered only for ACCEPTED appointments, matching the check in its
                    // click listener.
                    if (appointmentSummaryView.appt_status.equals("ACCEPTED")) {
                        findViewById(R.id.back_id).setVisibility(View.VISIBLE);
                    }
                    Calendar cal = Calendar.getInstance();
                    // cur_cal is today as zero-padded yyyy-MM-dd. A plain string comparison
                    // therefore orders it correctly against appt_date in the same form: the same
                    // day compares 0 and a later day compares negative.
                    String cur_cal = String.format("%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
                    String appt_date = appointmentSummaryView.appt_date;
                    Log.d("notify:", cur_cal + ":" + appt_date + " " + cur_cal.compareTo(appt_date) + " " + appt_date.compareTo(cur_cal));
                    // Cancel appears only for today or a future date, and only when assigned is
                    // set.
                    if (cur_cal.compareTo(appt_date) <= 0) {
                        if (assigned)
                            findViewById(R.id.cancel_id).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.sms_id).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }

                break;
            case 7000:
                try {
                    if (msg.arg1 == 1){
                        // Returns RESULT_OK with the activity's own starting intent and then
                        // closes.
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                } catch (Exception e) {
                }
                break;
        }

    }
}
