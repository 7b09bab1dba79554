/*
 * Shows per-doctor SMS reminder controls for the day after today and talks to a server through
 * ChkServer. onCreate builds that date, wires the page-wide reminder switch and sends command
 * 2006. Replies arrive in activity_handleMessage: cmd 2006 adds a row through
 * insertSpecialistLayer, cmd 1001 sets the page-wide switch, and cmd 2009 refreshes one row's
 * verify switch. Each row keeps its JSONObject as a tag on several views, so every listener reads
 * and edits the same object. The auto_change flag and the previous_set timestamp are shared
 * between row listeners and the handler to control how the code itself changes the verify
 * switches.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import de.ailis.pherialize.MixedArray;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSNotifyListActivity extends baseActivity {

    /**
     * Holds one inflated row per cmd 2006 reply, appended in arrival order; the cmd 2009 handler
     * finds rows by scanning these children's tags.
     */
    LinearLayout rl;
    ChkServer chkServer;
    private String nearby_svr = "https://www.server.example/";
    private String nearby_svr2 = "https://www.server.example/";
    /**
     * Both stay empty if the activity starts without extras; venueid falls back to the string
     * resource only when extras exist but lack the key.
     */
    private String userid = "", venueid = "";

    /**
     * Tomorrow as yyyy-MM-dd, sent with commands 2006, 2007 and 2011 and passed to the summary
     * screen.
     */
    private String verify_date = "";
    /**
     * Set to true just before code changes a verify switch, so that switch's listener returns
     * without sending anything; the listener clears it again.
     */
    private boolean auto_change = false;
    /**
     * Time in milliseconds of the last confirmed verify; it starts at 0, so a cmd 2009 reply
     * before any confirmation can always uncheck.
     */
    private long previous_set = 0l;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sms_notify_activity);

        disable_ads();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the first server URL is kept and no random choice is made.
        if (extras != null) {
            // pick one of the two servers at random
            int n1 = new Random().nextInt(2);

            // n1 is 0 or 1, so each server is picked about half the time.
            if ((0 + n1) == 1) {
                nearby_svr = nearby_svr2;
            }

            userid = extras.getString("userid", "");
            venueid = extras.getString("venueid", getResources().getString(R.string.venueid));
        }

        // Each toggle sends cmd 2010 with "1" or "0"; Android also fires this listener when the
        // cmd 1001 handler changes the state through setChecked.
        Switch s = (Switch) findViewById(R.id.whole_release_status);
        s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MixedArray arr = new MixedArray();
                    arr.put("cmd", 2010);
                    arr.put("appt_sms_reminder", "1");
                    chkServer.svr_action(arr, venueid);
                } else {
                    MixedArray arr = new MixedArray();
                    arr.put("cmd", 2010);
                    arr.put("appt_sms_reminder", "0");
                    chkServer.svr_action(arr, venueid);
                }
            }
        });

        rl = (LinearLayout) findViewById(R.id.big_frame);

        // The handler is attached before the first request below, so the 2006 reply goes to
        // mUpdateHandler.
        chkServer = new ChkServer(SMSNotifyListActivity.this, nearby_svr, "apps");

        chkServer.mHandler = mUpdateHandler;

        // verification is done for tomorrow's appointments
        Calendar cal = Calendar.getInstance();
        // Calendar.add rolls over month and year, so the last day of December becomes January 1 of
        // the next year.
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int date = cal.get(Calendar.DAY_OF_MONTH);

        String month_str = String.valueOf(month);

        // Zero-padding keeps the format fixed: month 3 and day 7 give "-03-07" rather than "-3-7".
        if (month_str.length() < 2) {
            month_str = "0" + month_str;
        }

        String date_str = String.valueOf(date);

        if (date_str.length() < 2) {
            date_str = "0" + date_str;
        }

        verify_date = String.valueOf(year) + "-" + month_str + "-" + date_str;

        actionBar.setSubtitle("SMS Notification - " + verify_date);

        MixedArray arr = new MixedArray();
        arr.put("cmd", 2006);
        arr.put("verify_date", verify_date);
        // Each cmd 2006 reply handled later adds one row.
        chkServer.svr_action(arr, venueid);

    }

    /**
     * Inflates one doctor row from jso, loads the round profile image, and attaches listeners that
     * send commands 2020, 2011, 2009 and 2007 or open the appointment summary.
     */
    void insertSpecialistLayer(final JSONObject jso) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = vi.inflate(R.layout.specialist_control_list, null);
        AQuery aq = new AQuery(layout);
        // The root tag is read by the long-click listener and by the cmd 2009 scan; the same
        // object is also tagged on the child views below, so edits made through one view are seen
        // by all.
        layout.setTag(jso);

        String doclink = jso.optString("doclink");

        BitmapAjaxCallback cb1 = new BitmapAjaxCallback() {
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                // A failed load leaves the image view unchanged.
                if (bm == null) return;
                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
            }
        };

        // Ratio 1 makes the image square before it is cropped to a circle.
        cb1.url(doclink).animation(AQuery.FADE_IN).ratio((float) 1);

        aq.id(R.id.doc_profile_img).image(cb1);

        String doc_title = jso.optString("title");

        aq.id(R.id.doctor_name).text(doc_title + " " + jso.optString("name"));
        aq.id(R.id.doctor_clinic).text(jso.optString("subclinic"));
        aq.id(R.id.appointment_count).text(jso.optString("appoint_count"));

        // optInt gives 0 for a missing or non-numeric count, which also turns the badge green.
        if (jso.optInt("appoint_count") == 0) {
            layout.findViewById(R.id.appointment_count).setBackgroundResource(R.drawable.badge_circle_green);
        }

        layout.findViewById(R.id.sms_time_format).setTag(jso);
        layout.findViewById(R.id.sms_time_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject jso = (JSONObject) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(SMSNotifyListActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.sms_time_format, null);
                final Switch time_format = (Switch) view.findViewById(R.id.time_format);

                // Only a value of 1 pre-checks the switch; a fresh dialog is built on each click.
                if (jso.optInt("time_format") == 1) {
                    time_format.setChecked(true);
                }

                final EditText am_et = (EditText) view.findViewById(R.id.am_time_string);
                am_et.setText(jso.optString("am_time_string"));

                final EditText pm_et = (EditText) view.findViewById(R.id.pm_time_string);
                pm_et.setText(jso.optString("pm_time_string"));

                builder.setView(view);
                builder.setTitle("SMS Time Format Setting:");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                       // OK sends cmd 2020 with both strings, time_format "1" or "0" and the
                       // docid. The shared jso is updated too, so reopening the dialog shows the
                       // new values. A JSONException can leave jso partly updated, but the request
                       // is still sent.
                       MixedArray arr = new MixedArray();
                       arr.put("cmd", 2020);

                       arr.put("am_time_string", am_et.getText().toString());

                        try {
                            jso.put("am_time_string", am_et.getText().toString());
                            jso.put("pm_time_string", pm_et.getText().toString());

                            if (time_format.isChecked()) {
                                jso.put("time_format", "1");
                            } else {
                                jso.put("time_format", "0");
                            }
                        } catch (JSONException e) { }

                        arr.put("pm_time_string", pm_et.getText().toString());

                        if (time_format.isChecked()) {
                            arr.put("time_format", "1");
                        } else {
                            arr.put("time_format", "0");
                        }

                       arr.put("docid", jso.optString("docid"));
                       chkServer.svr_action(arr, venueid);
                    }
                });

                // Cancel sends nothing, and the edits in the dialog are dropped.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.show();

            }
        });

        layout.findViewById(R.id.appointment_count).setTag(jso);
        layout.findViewById(R.id.appointment_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jso = (JSONObject) v.getTag();

                try {
                    Intent intent = new Intent(SMSNotifyListActivity.this, AppointmentSummaryActivity.class);

                    intent.putExtra("userid", userid);
                    intent.putExtra("venueid", venueid);
                    intent.putExtra("docid", jso.optString("docid"));

                    // profile_url is added to the shared object itself; the summary screen
                    // receives it only as a JSON string.
                    jso.put("profile_url", jso.optString("doclink"));

                    intent.putExtra("jso", jso.toString());
                    intent.putExtra("appt_date", verify_date);

                    intent.putExtra("view_phone", true);

                    startActivity(intent);

                } catch (JSONException e) {

                }

            }
        });

        Switch s = (Switch) layout.findViewById(R.id.set_marker);

        if (jso.optInt("set_marker") == 1) {
            s.setChecked(true);
        }

        s.setTag(jso);

        s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject jso = (JSONObject) buttonView.getTag();

                // Checking sends "1" without writing set_marker into jso, while unchecking writes
                // 0 into jso first.
                if (isChecked) {

                    MixedArray arr = new MixedArray();
                    arr.put("cmd", 2011);
                    arr.put("verify_date", verify_date);
                    arr.put("set_marker", "1");
                    arr.put("docid", jso.optString("docid"));
                    chkServer.svr_action(arr, venueid);

                } else {

                    try {
                        jso.put("set_marker", 0);

                        MixedArray arr = new MixedArray();
                        arr.put("cmd", 2011);
                        arr.put("verify_date", verify_date);
                        arr.put("set_marker", "0");
                        arr.put("docid", jso.optString("docid"));
                        chkServer.svr_action(arr, venueid);
                    } catch (JSONException e) {

                    }

                }

            }
        });

        final Switch verify_status = (Switch) layout.findViewById(R.id.verify_status);

        // As with set_marker, the initial check happens before the listener exists, so it sends
        // nothing.
        if (jso.optInt("verify_status") == 1) {
            verify_status.setChecked(true);
        }

        // A long press asks for this doctor's status with cmd 2009. The reply refreshes the verify
        // switch in activity_handleMessage, and returning true consumes the press.
        layout.setOnLongClickListener(new Switch.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                JSONObject jso = (JSONObject) v.getTag();

                MixedArray arr = new MixedArray();
                arr.put("cmd", 2009);
                arr.put("docid", jso.optString("docid"));
                chkServer.svr_action(arr, venueid);

                return true;
            }
        });

        verify_status.setTag(jso);
        verify_status.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips changes made by code, such as the Cancel revert or the cmd 2009 refresh.
                if (auto_change) {
                    auto_change = false;
                    return;
                }
                final JSONObject jso = (JSONObject) buttonView.getTag();

                // Checking needs confirmation. Only OK sends verify_status "1" and records
                // previous_set; Cancel flips the switch back with auto_change set, so that revert
                // does not send "0".
                if (isChecked) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(SMSNotifyListActivity.this);
                    builder.setTitle("Are you sure?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MixedArray arr = new MixedArray();
                            arr.put("cmd", 2007);
                            arr.put("verify_date", verify_date);
                            arr.put("verify_status", "1");

                            arr.put("docid", jso.optString("docid"));
                            chkServer.svr_action(arr, venueid);

                            previous_set = System.currentTimeMillis();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            auto_change = true;
                            verify_status.setChecked(false);
                        }
                    });

                    builder.show();

                } else {

                    // Unchecking sends "0" at once, with no confirmation.
                    try {
                        jso.put("verify_status", 0);

                        MixedArray arr = new MixedArray();
                        arr.put("cmd", 2007);
                        arr.put("verify_date", verify_date);
                        arr.put("verify_status", "0");
                        arr.put("docid", jso.optString("docid"));
                        chkServer.svr_action(arr, venueid);

                    } catch (JSONException e) {

                    }

                }

            }
        });

        // Rows are appended in the order the cmd 2006 replies arrive.
        rl.addView(layout, rl.getChildCount());
    }

    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            // Only what 7000 with arg1 0 is handled. Any exception here, such as a non-integer cmd
            // or a row without a tag, is caught and ignored.
            if (msg.what == 7000) {
                if (msg.arg1 == 0) {
                    JSONObject jso = (JSONObject) msg.obj;

                    if (jso.has("cmd")) {
                        Log.d("smsnotify", jso.toString());

                        switch (jso.getInt("cmd")) {
                            case 1001:

                                Switch s = (Switch) findViewById(R.id.whole_release_status);

                                if (jso.optInt("appt_sms_reminder") == 1) {
                                    s.setChecked(true);
                                } else {
                                    s.setChecked(false);
                                }

                                break;
                            case 2006:
                                insertSpecialistLayer(jso);
                                break;
                            case 2009:
                                // Rows are matched by comparing docid as strings, and only the
                                // first match is updated.
                                for (int i = 0; i < rl.getChildCount(); i++) {
                                    View v = rl.getChildAt(i);
                                    JSONObject jso2 = (JSONObject) v.getTag();
                                    if (jso2.optString("docid").equals(jso.optString("docid"))) {
                                        jso2.put("verify_status", jso.optInt("verify_status"));
                                        jso2.put("release_status", jso.optInt("release_status"));

                                        Switch s2 = (Switch) v.findViewById(R.id.verify_status);
                                        // Example: a user confirms at time t and a reply with
                                        // verify_status 0 comes at t+3000 ms; 3000 is not above
                                        // 10000, so the switch stays checked. The same reply at
                                        // t+12000 ms unchecks it without sending a request.
                                        auto_change = true;

                                        if (jso2.optInt("verify_status") == 1) {
                                            s2.setChecked(true);
                                        } else {
                                            // don't undo a confirmation made within the last 10 seconds
                                            if ((System.currentTimeMillis() - previous_set) > 10000l) {
                                                s2.setChecked(false);
                                            }
                                        }
                                        // setChecked fires no listener when the state is
                                        // unchanged, so the flag is cleared here too.
                                        auto_change = false;

                                        break;
                                    }
                                }
                                break;
                        }

                    }

                }

            }
        } catch (Exception e) {

        }
    }
}
