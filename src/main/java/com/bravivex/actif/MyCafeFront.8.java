package com.bravivex.actif;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.CafeActivity;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.MakeAppointmentActivity;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCafeFront extends baseScroller {
    public View viewobj;
    public int viewWidth = 100;
    public String docid = "";
    public boolean assigned = false;
    public int tag = 0;
    private DatabaseHandler mOpenHelper;
    private int my_user_member_status=0;

    protected View add_doctor_layer(final JSONObject jsonObj) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View curView = inflater.inflate(R.layout.doc_items, null);
        curView.setTag(jsonObj);
        AQuery aq = new AQuery(curView);
        try {
            BitmapAjaxCallback cb = null;
            String imageurl = jsonObj.getString("profile_url");
            cb = new BitmapAjaxCallback() {
                @Override
                public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                    if (bm != null) {
                        iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                    }
                }
            };
            RelativeLayout rl = (RelativeLayout) curView.findViewById(R.id.image_profile);
            rl.getLayoutParams().height = (int) (viewWidth * 4.0f / 5.0f);
            rl.getLayoutParams().width = (int) (viewWidth * 4.0f / 5.0f);
            rl.requestLayout();
            cb.url(imageurl).animation(-1).ratio(1.0f);
            aq.id(R.id.profile_img).image(cb);
            if (jsonObj.has("appt_count")) {
                TextView tv = ((TextView) curView.findViewById(R.id.appointment_count));
                tv.setText(jsonObj.optString("appt_count"));
                if (jsonObj.optInt("appt_count") == 0)
                    curView.findViewById(R.id.appointment_count).setBackgroundResource(R.drawable.badge_circle_green);
                if (my_user_member_status != 2 && ! jsonObj.has("assigned")) {
                    curView.findViewById(R.id.appointment_count).setVisibility(View.GONE);
                }
                else {
                    curView.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {

                            viewobj=v;
                            return gd.onTouchEvent(event);
                        }
                    });
                }

                if (jsonObj.has("assigned")) {
                    if (jsonObj.has("id")&& jsonObj.optInt("id")==1) {
                        docid = jsonObj.optString("userid");
                        assigned = true;
                    }

                    curView.findViewById(R.id.event_list_buttons10).setBackgroundResource(R.color.colorPrimaryLight);
                }

            } else {
                curView.findViewById(R.id.appointment_count).setVisibility(View.GONE);
            }

            if (jsonObj.has("queue_count")) {
                TextView tv = ((TextView) curView.findViewById(R.id.queue_count));
                tv.setText(jsonObj.optString("queue_count"));
            }
            else
                curView.findViewById(R.id.queue_count).setVisibility(View.GONE);
            ((AQuery) aq.id(R.id.tv_displayname)).text(jsonObj.getString("title") + " " + jsonObj.getString("name"));
            ((AQuery) aq.id(R.id.subclinic)).text(jsonObj.getString("subclinic"));
            ((AQuery) aq.id(R.id.expertise)).text(jsonObj.getString("expertise"));
            if (jsonObj.has("room_label")) {
                if (jsonObj.optString("room_label").length()==0)
                    curView.findViewById(R.id.room_label).setVisibility(View.GONE);
                if (jsonObj.optString("room_label").equals("null"))
                    curView.findViewById(R.id.room_label).setVisibility(View.GONE);

                ((AQuery) aq.id(R.id.room_label)).text(jsonObj.getString("room_label"));
            } else
                curView.findViewById(R.id.room_label).setVisibility(View.GONE);

            LinearLayout ll = ((LinearLayout) curView.findViewById(R.id.event_list_buttons11));
            ViewGroup.LayoutParams params1 = ll.getLayoutParams();

            params1.width = viewWidth * 3;
            params1.height = (int) (viewWidth+ 30+viewWidth / 10);
            Button button = (Button) curView.findViewById(R.id.make_appointment);
            button.setTag(curView);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userid.length()==0) { //if not sign in
                        showMsg("Please Sign-in");
                        return;
                    }

                    String phone_verified = mOpenHelper.get_meta_data(userid,"phone_verified");

                    if (phone_verified.equals("1")){
                        JSONObject jsonObj = (JSONObject) ((View) v.getTag()).getTag();
                        Intent intent = new Intent(context, MakeAppointmentActivity.class);
                        intent.putExtra("userid", userid);
                        intent.putExtra("jso", jsonObj.toString());
                        intent.putExtra("notify_id", 0);
                        intent.putExtra("venueid", jsonObj.optString("venueid"));
                        context.startActivity(intent);
                    }
                    else showMsg("Please verify your phone number");
                }
            });
            ll.setLayoutParams(params1);

            if (jsonObj.has("qualification")) {
                if (jsonObj.getString("qualification").length() == 0)
                    curView.findViewById(R.id.qualification).setVisibility(View.GONE);
                else
                    ((AQuery) aq.id(R.id.qualification)).text(jsonObj.getString("qualification"));
            } else
                curView.findViewById(R.id.qualification).setVisibility(View.GONE);
            if (jsonObj.has("queue_info1_q")) {
                ((AQuery) aq.id(R.id.queue_info1_q)).text(jsonObj.getString("queue_info1_q"));
            }
            if (jsonObj.has("queue_info1_c")) {
                ((AQuery) aq.id(R.id.queue_info1_c)).text(jsonObj.getString("queue_info1_c"));
            }
            if (jsonObj.has("queue_info1_w")) {
                ((AQuery) aq.id(R.id.queue_info1_w)).text(jsonObj.getString("queue_info1_w"));
            }
            if (jsonObj.has("queue_info2_q")) {
                ((AQuery) aq.id(R.id.queue_info2_q)).text(jsonObj.getString("queue_info2_q"));
            }
            if (jsonObj.has("queue_info2_c")) {
                ((AQuery) aq.id(R.id.queue_info2_c)).text(jsonObj.getString("queue_info2_c"));
            }
            if (jsonObj.has("queue_info2_w")) {
                ((AQuery) aq.id(R.id.queue_info2_w)).text(jsonObj.getString("queue_info2_w"));
            }
            if (jsonObj.has("queue_info3_q")) {
                ((AQuery) aq.id(R.id.queue_info3_q)).text(jsonObj.getString("queue_info3_q"));
            }
            if (jsonObj.has("queue_info3_c")) {
                ((AQuery) aq.id(R.id.queue_info3_c)).text(jsonObj.getString("queue_info3_c"));
            }
            if (jsonObj.has("queue_info3_w")) {
                ((AQuery) aq.id(R.id.queue_info3_w)).text(jsonObj.getString("queue_info3_w"));
            }
            ((AQuery) aq.id(R.id.availability)).text(jsonObj.getString("availability"));
            ((AQuery) aq.id(R.id.online)).text(
                    jsonObj.getString("online") + " - " + jsonObj.getString("onlineStatus"));
            ((TextView) curView.findViewById(R.id.tv_displayname)).setTag(jsonObj);
            curView.findViewById(R.id.profile_img).setTag(jsonObj);

        } catch (JSONException e) {
        }
        return curView;
    }

    Intent get_venue_profile_intent(Context this_context) {
        Intent intent = new Intent(this_context, CafeActivity.class);
        intent.putExtra("ads_enabled", false);
        return intent;
    }


    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        if (newWidth== width && newHeight==height)
            return bm;
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        //原bm已经没有引用了，可以回收了
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, true);
        if (resizedBitmap != bm)
            bm.recycle();
        return resizedBitmap;
    }
    private int id=0;

    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        float origWidth=origin.getWidth();
        float origHeight=origin.getHeight();
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix m = new Matrix();
        float newScaleY=(float) newHeight/ (float) origHeight;
        float newScaleX=(float) newWidth/ (float) origWidth;
        float offsetY=((float) newHeight-origHeight*newScaleY)/2;
        m.postTranslate(0, offsetY);
        m.preScale(newScaleX, newScaleY);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        canvas.drawBitmap(origin, m, paint);

        return result;
    }
    void insertEvent( final JSONObject jso){
        //execute as threading
        if (! jso.has("event_location")) return;
        MixedArray obj = (MixedArray) Pherialize.unserialize(jso.optString("event_location")).toArray();
        if (obj==null || !obj.containsKey("back_gnd_link")) return;
        String fn = obj.getString("back_gnd_link");
        Log.d("recurring","back_gnd_link:"+fn);
        try {
            jso.put("back_gnd_link",fn);
            GetRecurringEvent agn = new GetRecurringEvent(context,jso);
            agn.execute();
        }
        catch (JSONException je) {

        }
    }
}
