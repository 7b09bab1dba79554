/*
 * Loads and renders appointments for one venue and doctor as rows added to rl, using the request
 * and paging state it inherits. getUrl builds the sc_functions.php request for command 169 (dates
 * starting five days ago) or 170 (the appointments of appt_date), and InsertItems turns each
 * returned JSON object into a date row or a detail row. A double tap on a date row goes through
 * the shared GestureDetector, which reads the row's JSON tag and calls get_appointment_detail;
 * get_appointment_list reloads the dates. A long press on a detail row toggles a select flag in
 * its tag, which the activity reads to choose recipients. send_message_to_patient posts command
 * 7000, and onPostAction reports each of the three commands through send_message.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.daasuu.bl.ArrowDirection;
import com.daasuu.bl.BubbleLayout;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentSummaryView extends genericScroller {
    /**
     * Last row touched. The row touch listener sets it just before passing the event to gd, and
     * onDoubleTap reads its tag.
     */
    protected View viewobj = null;
    /**
     * Row counter that numbers detail rows and alternates the shading of date rows. onDoubleTap
     * resets it to 0 before a detail load, so detail numbering starts at 1.
     */
    protected int item_index = 0;
    public boolean assigned = false;
    public String appt_date = "";
    public String appt_status = "ACCEPTED";
    public boolean view_phone = true;
    /**
     * Shared by all date rows. onDown returns true so the detector keeps receiving the rest of the
     * gesture and can recognise the double tap.
     */
    final GestureDetector gd = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                }


                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Only rows whose tag has appt_date open details.
                    JSONObject jso = (JSONObject) viewobj.getTag();
                    if (jso.has("appt_date")) {
                        item_index = 0;
                        if (AppointmentSummaryView.this.get_appointment_detail(jso)) {
                            if (AppointmentSummaryView.this.TitleView != null) {
                                AppointmentSummaryView.this.TitleView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent mv) {
                    return true;
                }
            });
    public String site = "";
    public String venueid = "";
    public String docid = "";
    protected String nearby_svr;

    public AppointmentSummaryView(final Context _ctx, View root,
                                  final String auserid, String _nearby_svr, String avenueid) {
        super(_ctx, root, (MyScrollView) root.findViewById(R.id.fragment_scroll_id),
                (LinearLayout) root.findViewById(R.id.big_frame), auserid, _nearby_svr);
        // The activity overwrites this with 169 or 170 before calling firstLoad.
        this.init_cmd = 0;
        this.nearby_svr = _nearby_svr;
        this.venueid = avenueid;
    }

    @Override
    protected boolean firstload_cond() {
        // A first load is allowed only once, only while nothing is loading, and only with a
        // non-null userid.
        if (!bfirst_loaded && !bloading && userid != null) {
            return true;
        }
        return false;
    }

    /**
     * Adds userid and venueid to the caller's array, PHP-serializes it with Pherialize and
     * URL-encodes the result as meta_data for function 7000. getUrl returns only the URL for 7000,
     * so this querystr is the one sent. UTF-8 is always supported, so the catch does not run in
     * practice.
     */
    public void send_message_to_patient(MixedArray arr) {
        try {
            arr.put("userid", this.userid);
            arr.put("venueid", this.venueid);
            String meta_str = URLEncoder.encode(Pherialize.serialize(arr),
                    "UTF-8");
            this.querystr = "function_id=" + String.valueOf(7000)
                    + "&meta_data=" + meta_str;
            do_svr_action(7000, null, null, true);
        } catch (UnsupportedEncodingException e) {
        }

    }

    @Override
    protected String getUrl(int serviceId, View obj) {
        String url = null;
        Calendar cal = null;
        String date_str = null;
        int year = 0;
        int month = 0;
        int day = 0;
        switch (serviceId) {
            case 169:
                // the list starts five days before today
                cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -5);
                // Calendar months are 0-based, hence the +1. Month and day are then padded to two
                // digits, so day 3 of month 7 becomes "-07-03".
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
                String month_str = String.valueOf(month);
                if (month_str.length() < 2) {
                    month_str = "0" + month_str;
                }
                String day_str = String.valueOf(day);
                if (day_str.length() < 2) {
                    day_str = "0" + day_str;
                }
                date_str = String.valueOf(year) + "-" + month_str + "-" + day_str;
                url = nearby_svr + site + "/sc_functions.php";
                // The list request sends an empty id, together with the inherited mode value.
                this.querystr = "function_id=" + String.valueOf(serviceId)
                        + "&userid=" + this.userid + "&venueid=" + this.venueid + "&docid=" + this.docid + "&date=" + date_str
                        + "&mode=" + String.valueOf(mode) + "&id=" + "";
                this.list_type = serviceId;
                break;
            case 170:
                url = nearby_svr + site + "/sc_functions.php";
                // The detail request sends the stored appt_date, id_2 as id, and appt_status.
                this.querystr = "function_id=" + String.valueOf(serviceId)
                        + "&userid=" + this.userid + "&venueid=" + this.venueid + "&docid=" + this.docid + "&date=" + this.appt_date
                        + "&mode=" + String.valueOf(mode) + "&id="
                        + String.valueOf(id_2)
                        + "&appt_status=" + this.appt_status;
                this.list_type = serviceId;
                break;
            case 7000:
                // Returns only the URL here, because querystr is set beforehand by
                // send_message_to_patient.
                url = nearby_svr + site + "/sc_functions.php";
                break;
        }

        return url;
    }

    /**
     * Returns false without doing anything while a load is running. Otherwise it clears the rows,
     * resets mode, id_2, last_index and bot_scroll, and stores the row's appt_date for getUrl and
     * the activity's cancel check. It then starts command 170; if the start is refused it shows
     * "process busy!" and returns false.
     */
    public boolean get_appointment_detail(final JSONObject jso) {
        int cmd = 170;
        if (this.bloading == false) {
            this.Clear();
            this.list_type = cmd;
            this.mode = 0;
            this.id_2 = 0;
            this.appt_date = jso.optString("appt_date");
            this.last_index = -1;
            this.bot_scroll = false;
            if (this.TitleView != null) {
                this.TitleView.setVisibility(View.VISIBLE);
            }
            if (this.do_server_action(this.list_type, null, null)) {
                return true;
            } else {
                this.showMsg("process busy!");
            }
        }
        return false;
    }

    /**
     * Same steps as get_appointment_detail but with command 169; appt_date keeps its last value.
     */
    public boolean get_appointment_list() {
        int cmd = 169;
        if (this.bloading == false) {
            this.Clear();
            this.list_type = cmd;
            this.mode = 0;
            this.id_2 = 0;
            this.last_index = -1;
            this.bot_scroll = false;
            if (this.TitleView != null) {
                this.TitleView.setVisibility(View.VISIBLE);
            }
            if (this.do_server_action(this.list_type, null, null)) {
                return true;
            } else {
                this.showMsg("process busy!");
            }
        }
        return false;
    }

    void insertAppointmentDetailLayer(final JSONObject jso) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.specialist_appointment_detail, null);
        String queueno;
        String alias;
        String alias_num;
        // Incremented before use, so the first detail row is labelled "1) ".
        item_index++;

        newView.findViewById(R.id.color_layer).setBackgroundResource(R.color.colorPrimaryLight);
        AQuery aq = new AQuery(newView);
        ((TextView) newView.findViewById(R.id.appointment_date)).setText(String.valueOf(item_index) + ") " + jso.optString("appt_date"));

        // Queue date, queue number and queue status are each hidden when their value is empty.
        if (jso.optString("queue_date").length() > 0) {
            ((TextView) newView.findViewById(R.id.queue_date)).setText(jso.optString("queue_date"));
        } else {
            newView.findViewById(R.id.queue_date).setVisibility(View.GONE);
        }
        if (jso.optString("queueno").length() > 0) {
            queueno = jso.optString("queueno");
            alias = jso.optString("alias");
            alias_num = jso.optString("alias_num");
            // The first alias_num.length() characters of queueno are replaced by alias. For
            // example, queueno A012 with alias_num A and alias VIP shows VIP012.
            if (alias.length() > 0) {
                queueno = alias + queueno.substring(alias_num.length());
            }
            ((TextView) newView.findViewById(R.id.queueno)).setText(queueno);
        } else {
            newView.findViewById(R.id.queueno).setVisibility(View.GONE);
        }
        if (jso.optString("queue_status").length() > 0) {
            ((TextView) newView.findViewById(R.id.queue_status)).setText(jso.optString("queue_status"));
        } else {
            newView.findViewById(R.id.queue_status).setVisibility(View.GONE);
        }
        ((TextView) newView.findViewById(R.id.patient_name)).setText(jso.optString("patient_name"));
        // When view_phone is false the whole phone section is hidden. Otherwise the secondary line
        // is filled only when a secondary phone exists.
        if (!view_phone) {
            newView.findViewById(R.id.phone_layer).setVisibility(View.GONE);
        } else {
            ((TextView) newView.findViewById(R.id.phonenum1)).setText("Pri:" + jso.optString("patient_pri_phone"));
            TextView phone_txt = (TextView) newView.findViewById(R.id.phonenum2);
            if (jso.optString("patient_sec_phone").length() > 0) {
                (phone_txt).setText("Sec:" + jso.optString("patient_sec_phone"));
            }
        }
        // The first long press adds select=1 and the blue highlight; later presses flip select
        // between 0 and 1 and swap the background. The activity's SMS flow counts these flags and
        // clears them.
        newView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View tp) {
                JSONObject jso = (JSONObject) tp.getTag();
                try {
                    if (jso.has("select")) {
                        if (jso.optInt("select") == 1) {
                            jso.put("select", 0);
                            tp.findViewById(R.id.color_layer).setBackgroundResource(R.color.colorPrimaryLight);
                        } else {
                            jso.put("select", 1);
                            tp.findViewById(R.id.color_layer).setBackgroundResource(R.color.materialcolorpicker__blue);
                        }
                    } else {
                        jso.put("select", 1);
                        tp.findViewById(R.id.color_layer).setBackgroundResource(R.color.materialcolorpicker__blue);
                    }
                } catch (JSONException e) {
                }
                return true;
            }
        }

        );
        if (jso.has("cons")) {
            try {
                LinearLayout container = (LinearLayout) newView.findViewById(R.id.color_layer);
                LinearLayout cons_layout = (LinearLayout) inflater.inflate(R.layout.conversation_summary_layout, null);
                container.addView(cons_layout);

                JSONArray conversations = jso.getJSONArray("cons");
                boolean sec_cons = false;
                ((TextView) newView.findViewById(R.id.conversation_count)).setText(String.valueOf(conversations.length()));
                if (conversations.length() > 0) {
                    ((TextView) newView.findViewById(R.id.conversation_count)).setBackgroundResource(R.drawable.badge_circle);
                }
                String patient_phonenum;
                for (int index = 0; index < conversations.length(); index++) {
                    LinearLayout item_layout = (LinearLayout) inflater.inflate(R.layout.appointment_cons_layout, null);
                    int action_id = conversations.getJSONObject(index).optInt("action_id");
                    BubbleLayout box = (BubbleLayout) item_layout.findViewById(R.id.bubble_id);
                    // Action ids 10, 11, 21 and 26 draw left-arrow green bubbles and set sec_cons;
                    // 11 and 26 show the secondary phone, 10 and 21 the primary. All other ids
                    // draw right-aligned red bubbles with the primary phone, except 2, which uses
                    // the secondary.
                    if (action_id == 10 || action_id == 11 || action_id == 21 || action_id == 26) {
                        box.setArrowDirection(ArrowDirection.LEFT);
                        patient_phonenum = jso.optString("patient_pri_phone");
                        if (action_id == 11 || action_id == 26) {
                            patient_phonenum = jso.optString("patient_sec_phone");
                        }
                        sec_cons = true;
                        box.setBubbleColor(R.color.darkergreen);
                    } else {
                        if (action_id == 2) {
                            patient_phonenum = jso.optString("patient_sec_phone");
                        } else {
                            patient_phonenum = jso.optString("patient_pri_phone");
                        }
                        box.setArrowDirection(ArrowDirection.RIGHT);
                        box.setBubbleColor(R.color.materialcolorpicker__red);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) box.getLayoutParams();
                        // 0x5 equals Gravity.RIGHT, which pushes these bubbles to the right edge.
                        layoutParams.gravity = 0x5;
                        box.setLayoutParams(layoutParams);
                    }
                    ((TextView) box.findViewById(R.id.conversation_text_id)).setText(
                            patient_phonenum + "\r\n" +
                                    conversations.getJSONObject(index).optString("time") + ":\r\n" +
                                    conversations.getJSONObject(index).optString("msg_txt"));
                    cons_layout.addView(item_layout);
                }
                // If any left-arrow bubble was drawn, the badge switches to the green circle.
                if (sec_cons == true) {
                    ((TextView) newView.findViewById(R.id.conversation_count)).setBackgroundResource(R.drawable.badge_circle_green);
                }
                // The badge's tag holds the conversation list, so its click toggles that list
                // directly; the list starts hidden.
                newView.findViewById(R.id.conversation_count).setTag(cons_layout);
                cons_layout.setVisibility(View.GONE);
                newView.findViewById(R.id.conversation_count).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View tp) {
                        LinearLayout detail_layout = (LinearLayout) tp.getTag();
                        if (detail_layout.getVisibility() == View.VISIBLE) {
                            detail_layout.setVisibility(View.GONE);
                        } else {
                            detail_layout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (JSONException e) {
            }
        }
        // The long-press handler, the gesture handler and the activity all read the row's data
        // from this tag.
        newView.setTag(jso);
        BitmapAjaxCallback callback=new BitmapAjaxCallback(){
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){
                if (bm == null) return;
                iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
            }
        };
        callback.url(jso.optString("profile_url")).animation(AQuery.FADE_IN).ratio(1);
        aq.id(R.id.profile_img).image(callback);
        // In mode 2 a new row is placed before the last child once more than two children exist;
        // in every other case it goes at the end.
        if (mode == 2) {

            if (rl.getChildCount() > 2)
                rl.addView(newView, rl.getChildCount() - 1);
            else
                rl.addView(newView, rl.getChildCount());
        } else {
            rl.addView(newView, rl.getChildCount());

        }
    }

    void insertAppointmentLayer(final JSONObject jso) {
        Calendar cal;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        item_index++;
        View newView = inflater.inflate(R.layout.appointment_list, null);

        ((TextView) newView.findViewById(R.id.appointment_date)).setText(jso.optString("appt_date"));
        // Odd-numbered date rows (1, 3, 5…) get the light background.
        if (item_index % 2 != 0) {
            newView.findViewById(R.id.color_layer).setBackgroundResource(R.color.colorPrimaryLight);
        }
        ((TextView) newView.findViewById(R.id.total_appoint)).setText(jso.optString("total"));
        newView.setTag(jso);
        if (jso.has("queue_count")) {
            ((TextView) newView.findViewById(R.id.queue_count)).setText(jso.optString("queue_count"));
        } else {
            newView.findViewById(R.id.queue_count).setVisibility(View.GONE);
        }
        cal = Calendar.getInstance();
        // Records the touched row, then returns the detector's result so the gesture continues to
        // a double tap.
        newView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewobj = v;
                return gd.onTouchEvent(event);
            }
        });

        if (mode == 2) {

            if (rl.getChildCount() > 2)
                rl.addView(newView, rl.getChildCount() - 1);
            else
                rl.addView(newView, rl.getChildCount());
        } else {
            rl.addView(newView, rl.getChildCount());

        }
    }

    /**
     * Handles one element of the array per call: 170 builds a detail row and 169 a date row. A
     * non-object element throws JSONException, which is dropped, so that row is skipped.
     */
    @Override
    protected void InsertItems(int cmd, final View obj, final JSONArray json,
                               final int index) {

        try {
            switch (cmd) {
                case 170:
                    insertAppointmentDetailLayer(json.getJSONObject(index));
                    break;
                case 169:
                    insertAppointmentLayer(json.getJSONObject(index));
                    break;
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onPostAction(int cmd, final View obj, boolean berr) {

        switch (cmd) {
            case 169:
            case 170:
            case 7000:
                this.send_message(cmd, 1, 1, null);
                if (TitleView != null)
                    TitleView.setVisibility(View.GONE);
                break;
        }
    }

}
