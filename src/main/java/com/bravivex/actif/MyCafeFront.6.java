package com.bravivex.actif;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.BravivexClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyCafeFront extends baseScroller {

    private View venue_reporting = null;
    public JSONArray apptlist = null;
    public String venueid = "";

    private int id = 0;
    private LinearLayout hrl = null;
    public LinearLayout hrl2 = null;
    public int viewWidth = 100;
    private String LastAddr = "";
    public View nearby_view = null;
    private View nearby_view2 = null;
    private boolean nearby_load = false, first_load = false;
    private HorizontalScrollView horizontalScrollView = null,
            horizontalScrollView2 = null;
    private boolean inbedded = false;
    private boolean auto_nearby_venue = true;
    public boolean login_ok = false;
    public boolean nearby_venue_id = false, get_time_line = false;
    public String docid = "";
    public boolean assigned = false;
    public BravivexClass softnetclass;
    private DatabaseHandler mOpenHelper;
    private AlertDialog.Builder builder;

    protected View InsertNearby2() {
        Log.d("actif", "InsertNearby2");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horiz_view_venue, null);

        hrl2 = (LinearLayout) view.findViewById(R.id.shapeLayout);
        horizontalScrollView2 = (HorizontalScrollView) view
                .findViewById(R.id.horizontalScrollView1);

        TextView vtext = (TextView) view.findViewById(R.id.id_nearby_tv);
        if (!login_ok)
            view.findViewById(R.id.new_button).setVisibility(View.GONE);
        else
            view.findViewById(R.id.new_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.enable_auto_nearby).setVisibility(View.GONE);

        view.findViewById(R.id.new_button).setVisibility(View.GONE);
        view.findViewById(R.id.new_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (login_ok) {
                            boolean gps_enabled = false, network_enabled = false;
                            LocationManager lm = (LocationManager) context
                                    .getSystemService(Context.LOCATION_SERVICE);
                            try {
                                gps_enabled = lm
                                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                            } catch (Exception ex) {
                            }
                            try {
                                network_enabled = lm
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception ex) {
                            }

                            // no location provider is on: ask the user to enable one
                            if (!gps_enabled && !network_enabled) {
                                showMsg("Please enable location services");
                                return;
                            }
                            send_message(2000, null, null);
                        } else
                            showMsg("Please Sign-in!");
                    }
                });

        vtext.setText("Nearby Venue: " + LastAddr);
        return view;
    }

    protected View InsertNearby() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horiz_view, null);

        hrl = (LinearLayout) view.findViewById(R.id.shapeLayout);
        horizontalScrollView = (HorizontalScrollView) view
                .findViewById(R.id.horizontalScrollView1);

        LinearLayout btn_left = (LinearLayout) view.findViewById(R.id.prev);
        LinearLayout btn_right = (LinearLayout) view.findViewById(R.id.next);

        TextView vtext = (TextView) view.findViewById(R.id.id_nearby_tv);

        vtext.setText("Nearby Post: " + LastAddr);
        view.findViewById(R.id.new_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (login_ok) {
                            boolean gps_enabled = false, network_enabled = false;
                            LocationManager lm = (LocationManager) context
                                    .getSystemService(Context.LOCATION_SERVICE);
                            try {
                                gps_enabled = lm
                                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
                            } catch (Exception ex) {
                            }
                            try {
                                network_enabled = lm
                                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception ex) {
                            }

                            // no location provider is on: ask the user to enable one
                            if (!gps_enabled && !network_enabled) {
                                showMsg("Please enable location services");
                                return;
                            }
                            send_message(1500, null, null);
                        } else
                            showMsg("Please Sign-in!");
                    }
                });

        if (btn_right != null) {
            btn_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // scroll three item widths to the right
                            horizontalScrollView.smoothScrollTo(
                                    horizontalScrollView.getScrollX() + viewWidth
                                            * 3, horizontalScrollView.getScrollY());
                        }
                    }, 100);

                }
            });
        }

        if (btn_left != null) {
            btn_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // scroll three item widths to the left
                            horizontalScrollView.smoothScrollTo(
                                    horizontalScrollView.getScrollX() - viewWidth
                                            * 3, horizontalScrollView.getScrollY());
                        }
                    }, 100);
                }
            });
        }

        return view;
    }

    void reportVenue(View v) {
        JSONObject josonObj = (JSONObject) v.getTag();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle("Select item and explain...");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        venue_reporting = inflater.inflate(R.layout.venue_reporting, null);
        venue_reporting.setTag(v);
        alertDialogBuilder.setView(venue_reporting);
        alertDialogBuilder.setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    @Override
    protected void onInitAction(int cmd, View v2, View v) {

        switch (cmd) {

            case 16:
                Log.d("base", "onInitAction:" + cmd);
                send_message(16, 1, 0, null);
                break;

            case 20:
                Log.d("base", "onInitAction:" + cmd);
                send_message(20, 1, 0, null);
                break;

            case 100:
                if (nearby_view == null) {
                    nearby_view = InsertNearby();
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Speacialist Listing:");
                    if (nearby_view != null) {
                        Log.d("doclist", "1");
                        if (BottomView != null) {
                            Log.d("doclist", "2");
                            if (rl.getChildCount() > 0) {
                                Log.d("doclist", "3");
                                rl.addView(nearby_view, 1);
                            } else {
                                Log.d("doclist", "4");
                                rl.addView(nearby_view, rl.getChildCount());
                            }
                        } else if (rl.getChildCount() > 0) {
                            Log.d("doclist", "5");
                            rl.addView(nearby_view, 1);
                        } else {
                            Log.d("doclist", "6");
                            rl.addView(nearby_view, rl.getChildCount());
                        }
                    }
                }
                break;

            case 20004:
                Log.d("base", "onInitAction:" + cmd);
                send_message(20004, 1, 0, null);
                // falls through: the nearby venue view is set up as for 31
            case 31:
                if (nearby_view2 == null) {
                    nearby_view2 = InsertNearby2();
                    TextView vtext = (TextView) nearby_view2
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Venue: " + LastAddr);

                    if (login_ok) {
                        LinearLayout ll0 = (LinearLayout) TitleView
                                .findViewById(R.id.event_list_buttons0);

                        if (nearby_view2 != null) {
                            if (BottomView != null) {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            } else {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            }

                        }
                    } else {
                        if (nearby_view2 != null) {
                            if (BottomView != null) {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            } else {
                                if (rl.getChildCount() > 1)
                                    rl.addView(nearby_view2, 2);
                                else
                                    rl.addView(nearby_view2, rl.getChildCount());
                            }

                        }
                    }
                }
                break;

        }
    }

    @Override
    protected void onPreAction(int cmd, View v2, JSONArray jo) {

        switch (cmd) {

            case 20004:
                if (nearby_view2 == null) {
                    nearby_view2 = InsertNearby2();

                    mOpenHelper.clear_venue("nearby");

                    TextView vtext = (TextView) nearby_view2
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Venue: " + LastAddr);

                    if (nearby_view2 != null) {
                        if (BottomView != null) {
                            if (rl.getChildCount() > 1)
                                rl.addView(nearby_view2, 2);
                            else
                                rl.addView(nearby_view2, rl.getChildCount());
                        } else {
                            if (rl.getChildCount() > 1)
                                rl.addView(nearby_view2, 2);
                            else
                                rl.addView(nearby_view2, rl.getChildCount());
                        }

                    }
                } else {
                    if (hrl2 != null) {
                        TextView vtext = (TextView) nearby_view2
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Venue: " + LastAddr);
                        mOpenHelper.clear_venue("nearby");
                        nearby_venue_id = false;
                        hrl2.removeAllViews();
                    }
                }
                break;

            case 20:
                if (nearby_view == null) {
                    if (jo.length() > 0) {
                        nearby_view = InsertNearby();
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby:");
                        if (nearby_view != null) {
                            LinearLayout ll0 = (LinearLayout) TitleView
                                    .findViewById(R.id.event_list_buttons0);
                            ll0.addView(nearby_view);
                            Log.d("coreasync", "1:rl.getChildCount():"
                                    + ll0.getChildCount());
                        }
                    }
                } else {
                    if (hrl != null) {
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Event:");
                        hrl.removeAllViews();
                    }
                }
                break;

            case 16:
                send_message(16, 3, 0, null);
                break;

            case 62:
                softnetclass.jarray = jo;
                break;

            case 100:
                if (nearby_view == null) {
                    if (jo.length() > 0) {
                        nearby_view = InsertNearby();
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Speacialist Listing:");
                        if (nearby_view != null) {
                            Log.d("doclist", "1");
                            if (BottomView != null) {
                                Log.d("doclist", "2");
                                if (rl.getChildCount() > 0) {
                                    Log.d("doclist", "3");
                                    rl.addView(nearby_view, 1);
                                } else {
                                    Log.d("doclist", "4");
                                    rl.addView(nearby_view, rl.getChildCount());
                                }
                            } else if (rl.getChildCount() > 0) {
                                Log.d("doclist", "5");
                                rl.addView(nearby_view, 1);
                            } else {
                                Log.d("doclist", "6");
                                rl.addView(nearby_view, rl.getChildCount());
                            }
                        }
                    }
                } else {
                    if (hrl != null) {
                        TextView vtext = (TextView) nearby_view
                                .findViewById(R.id.id_nearby_tv);
                        vtext.setText("Nearby Post: " + LastAddr);
                        hrl.removeAllViews();
                    }
                }
                break;

            case 149:
                // add the received reward balance to the stored point value
                if (jo.length() > 0) {
                    try {
                        send_message(149, null, jo.getJSONObject(0));
                        SharedPreferences app_preferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        String point_val_sect = app_preferences.getString(
                                "point_value_section", "point_val");
                        float rew_val = app_preferences.getFloat(
                                point_val_sect, 0f)
                                + (float) jo.getJSONObject(0).getDouble(
                                "reward_balance");
                        SharedPreferences.Editor editor = app_preferences
                                .edit();
                        editor.putFloat(point_val_sect, rew_val);
                        editor.commit();
                    } catch (JSONException e) {
                    }
                }
                break;
        }
    }

    @Override
    protected void onPostAction(int cmd, final View v, boolean result) {

        switch (cmd) {
            case 100:
                if (nearby_view != null) {
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Specialist Listing:");
                }
                send_message(100, null, null);
                if (nearby_load || mCurrentLocation == null)
                    break;
                nearby_load = true;
                if (!do_svr_action(20004, null, null, true))
                    showMsg("process busy!");
                break;

            case 20004:
                nearby_load = true;
                Log.d("nearby", venueid);
                if (!inbedded || auto_nearby_venue) {
                    if (login_ok)
                        if (!register_gcm_id())
                            do_svr_action(61, null, null, true);
                }
                send_message(20004, null, null);
                do_svr_action(1000, null, null, true);
                break;

            case 20005:
                if (apptlist != null) {
                    for (int i = 0; i < apptlist.length(); i++) {
                        try {
                            View view = update_appt(apptlist.getJSONObject(i));
                            if (BottomView != null) {
                                if (rl.getChildCount() > 0)
                                    rl.addView(view, rl.getChildCount() - 1);
                                else
                                    rl.addView(view, rl.getChildCount());
                            } else
                                rl.addView(view, rl.getChildCount());
                        } catch (JSONException e) {
                        }
                    }
                }
                break;

            case 20:
                send_message(cmd, 0, 0, null);
                if (nearby_view != null) {
                    TextView vtext = (TextView) nearby_view
                            .findViewById(R.id.id_nearby_tv);
                    vtext.setText("Nearby Event: " + LastAddr);
                }
                if (!first_load || nearby_load)
                    break;
                nearby_load = true;

                if (!do_svr_action(31, null,
                        null, true))
                    showMsg("process busy!");
                break;

            case 16:
                Log.d("base", "post_action:16");
                send_message(16, 0, 0, null);

                if (mCurrentLocation == null) {
                    if (!inbedded || auto_nearby_venue) {
                        if (login_ok)
                            if (!register_gcm_id())
                                do_svr_action(61, null, null, true);
                    }
                    LocationManager lm = (LocationManager) context
                            .getSystemService(Context.LOCATION_SERVICE);
                    boolean gps_enabled = false;
                    boolean network_enabled = false;

                    try {
                        gps_enabled = lm
                                .isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                    try {
                        network_enabled = lm
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }

                    if (!gps_enabled && !network_enabled) {
                        // notify user
                        AlertDialog.Builder dialog = new AlertDialog.Builder(
                                context);
                        dialog.setMessage(context
                                .getResources()
                                .getString(R.string.gps_network_not_enabled));
                        dialog.setPositiveButton(
                                context.getResources().getString(
                                        R.string.open_location_settings),
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            android.content.DialogInterface paramDialogInterface,
                                            int paramInt) {
                                        Intent myIntent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        context.startActivity(myIntent);
                                    }
                                });
                        dialog.setNegativeButton("Cancel",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            android.content.DialogInterface paramDialogInterface,
                                            int paramInt) {
                                    }
                                });
                        dialog.show();
                    }
                    break;
                }
                if (!first_load) {
                    if (!do_svr_action(20, null,
                            null, true))
                        showMsg("process busy!");
                    first_load = true;
                }

                if (!first_load || nearby_load)
                    break;
                nearby_load = true;
                Log.d("coreasync", "cmd:31 trace:2");
                if (!do_svr_action(31, null, null, true))
                    showMsg("process busy!");
                break;

            case 61:
                if (login_ok && !get_time_line) {
                    get_time_line = true;
                    querystr = "";
                    do_svr_action(20005, null, null, true);
                }
                break;

            case 6:
                Log.d("actif", "PostAction get_Venue profile");
                id = 0;
                docid = "";
                assigned = false;
                do_svr_action(100, null, null, true);
                break;

            case 62:
                if (softnetclass.jarray != null)
                    send_message(62, v, null);
                break;

            case 133:
                send_message(cmd, 1, 0, null);
                break;

            case 1000:
                do_svr_action(61, null, null, true);
                break;

            case 1001:
                do_svr_action(1002, v, null, true);
                break;
            case 101:
                showMsg("Saved!");
                break;
        }

        TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
        if (BottomView == null)
            BottomView = InsertBottomLayer();
        if (BottomView != null)
            BottomView.setVisibility(View.GONE);

        Log.i("bottom_view", "reach_end");
    }


}
