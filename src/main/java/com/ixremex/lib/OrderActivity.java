/*
 * Shows and edits one order cart through an OrderProfile built in onCreate from the intent extras.
 * Handler messages drive the editing. Code 600 opens a MenuItemFragment for a new item, with save
 * id 601. Code 700 opens one for an existing row view, with save id 701. Codes 601 and 701 read
 * the returned bundle and call addMenuItem, and 701 also passes the row remembered in active_ll.
 * Code 610 opens a charges dialog whose listener parses the entered rates back into the profile
 * and calls update_setting. active_ll links message 700 to 701, and Charges links Setting to the
 * dialog listener.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

public class OrderActivity extends baseActivity{

    private String userid;
    private String nearby_svr = "https://www.server.example/";
    private String venueid;
    private OrderProfile orderprofile;
    /**
     * Holds the dialog view inflated by the latest Setting call; dialogClickListener reads its
     * fields, so Setting must run before any click.
     */
    private View Charges;

    /**
     * Row view picked in case 700, kept so that case 701 can pass the same row to addMenuItem.
     */
    private View active_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorder);

        Bundle extras = getIntent().getExtras();
        actionBar.setSubtitle("Order cart");

        // Without extras orderprofile is never created, and every handler case that uses it throws
        // into the catch below.
        if (extras != null) {
            userid = extras.getString("userid", "");
            venueid = extras.getString("venueid", "");
            orderprofile = new OrderProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
            orderprofile.userid = userid;
            orderprofile.venueid = venueid;
            // A missing "orderid" extra makes this a "DRAFT" order.
            orderprofile.orderid = extras.getString("orderid", "DRAFT");
            orderprofile.view_only = extras.getBoolean("ORDER_READONLY", false);
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            // One third of the display width in pixels, e.g. 1080 px gives 360.
            orderprofile.viewWidth = width / 3;
            orderprofile.site = "apps";
            orderprofile.profile_id = extras.getString("profile_id", "");
            // An empty or missing profile_id falls back to the user's own id.
            if (orderprofile.profile_id.length() == 0)
                orderprofile.profile_id = this.userid;
            orderprofile.mHandler = mUpdateHandler;
            orderprofile.actionBar = this.actionBar;
            orderprofile.firstLoad();
            View title = findViewById(R.id.title_first_page);
        }
    }

    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 600: {
                    // When changes are locked or disabled, the break leaves the switch without
                    // opening the fragment.
                    if (orderprofile.lock_change || orderprofile.edit_disabled) {
                        orderprofile.showMsg("change locked!");
                        break;
                    }
                    MenuItemFragment helperFragment;
                    helperFragment = new MenuItemFragment();
                    helperFragment.mContext = getApplicationContext();
                    helperFragment.mHandler = this.mUpdateHandler;
                    helperFragment.venueid = this.venueid;
                    helperFragment.bsimple = true;
                    // 601 matches the case 600+1 below, which adds the returned item without a row
                    // view.
                    helperFragment.save_id = 601;
                    helperFragment.tableid = orderprofile.tableid;
                    helperFragment.userid = this.userid;
                    helperFragment.show(getSupportFragmentManager(), "MyDF");
                }
                break;
                case 610: {
                    Setting();
                }
                break;
                case 701: {
                    Bundle b = msg.getData();
                    // The bundle's tableid replaces the profile's, and the header progress bar is
                    // shown before the item is added.
                    orderprofile.tableid = b.getString("tableid");
                    orderprofile.TitleView
                            .findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    // quantity defaults to 1.0 and the text fields to empty strings when missing
                    // from the bundle.
                    orderprofile.addMenuItem(b.getDouble("quantity", 1.0), b.getString("menuid", ""),
                            b.getString("take_away", ""), b.getString("notes", ""), active_ll);

                }
                break;
                // Same as case 701 except that null is passed instead of active_ll, because a new
                // item has no existing row.
                case 600+1: {
                    Bundle b = msg.getData();
                    orderprofile.tableid = b.getString("tableid");
                    orderprofile.TitleView
                            .findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                    orderprofile.addMenuItem(b.getDouble("quantity", 1.0), b.getString("menuid", ""),
                            b.getString("take_away", ""), b.getString("notes", ""), null);

                }
                break;
                case 700: {
                    // msg.obj must be a row View whose tag is the item's JSONObject.
                    active_ll = (View) msg.obj;
                    JSONObject obj = (JSONObject) active_ll.getTag();
                    MenuItemFragment helperFragment;
                    helperFragment = new MenuItemFragment();
                    helperFragment.mContext = getApplicationContext();
                    helperFragment.userid = userid;
                    helperFragment.jsonobj = obj;
                    helperFragment.ll = active_ll;
                    helperFragment.save_id = 701;
                    helperFragment.menuid = obj.optString("menuid");
                    helperFragment.id_2 = obj.optString("id");
                    helperFragment.share = obj.optInt("share");
                    helperFragment.menu_type = obj.optString("menu_category");
                    helperFragment.sub_category = obj.optString("sub_category");
                    helperFragment.active_status = obj.optString("menu_status");
                    helperFragment.mHandler = this.mUpdateHandler;
                    helperFragment.venueid = obj.optString("venueid");
                    helperFragment.Menuname = obj.optString("name");
                    helperFragment.menu_desc = obj.optString("menu_desc");
                    helperFragment.tableid = orderprofile.tableid;
                    helperFragment.bsimple = true;
                    // Prices arrive as strings, e.g. "12.50" gives 12.5. A missing key yields an
                    // empty string, and the resulting NumberFormatException is caught by the outer
                    // catch, so no fragment is shown.
                    helperFragment.price_unit = Double.valueOf(obj
                            .optString("price_unit"));
                    helperFragment.def_quantity = Double.valueOf(obj
                            .optString("def_quantity"));

                    helperFragment.show(getSupportFragmentManager(), "MyDF");
                }
                break;

            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts each dp value to pixels with the display metrics and truncates it, e.g. 8 dp at
     * density 2.0 gives 16 px. Views whose layout params are not MarginLayoutParams are left
     * unchanged.
     */
    public void setMargins(View v, int l, int t, int r, int b) {
        Resources r1 = getResources();
        float fvl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, l,
                r1.getDisplayMetrics());
        float fvt = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, t,
                r1.getDisplayMetrics());
        float fvr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, r,
                r1.getDisplayMetrics());
        float fvb = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, b,
                r1.getDisplayMetrics());
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins((int) fvl, (int) fvt, (int) fvr, (int) fvb);
            v.requestLayout();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // The first fix with a non-empty userid stops updates and is forwarded to the profile
        // once.
        if (mCurrentLocation != null && userid.length() > 0) {
            stopLocationUpdates();
            if (orderprofile != null)
                orderprofile.LocationChanged(mCurrentLocation);
        }
    }

    /**
     * Inflates a fresh Charges view on every call and fills it with the profile's current rates,
     * currency and decimal flag.
     */
    public void Setting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Setting:");
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Charges = inflater.inflate(R.layout.charges, null);
        EditText et = (EditText) Charges.findViewById(R.id.id_service_charge);
        et.setText(String.valueOf(orderprofile.service_charge_rate));

        et = (EditText) Charges.findViewById(R.id.id_govt_tax);
        et.setText(String.valueOf(orderprofile.govt_tax_rate));

        et = (EditText) Charges.findViewById(R.id.id_currency);
        et.setText(String.valueOf(orderprofile.currency));

        CheckBox checkbox =(CheckBox) Charges.findViewById(R.id.no_decimal_pre);
        checkbox.setChecked(orderprofile.no_decimal_pre);

        builder.setView(Charges);
        // This second setMessage replaces "Setting:", so the dialog shows "Select this?".
        builder.setMessage("Select this?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    EditText et = (EditText) Charges
                            .findViewById(R.id.id_service_charge);
                    // On an unparseable rate a message is shown and break leaves the switch, so
                    // update_setting is skipped. A service charge parsed before a failing tax
                    // stays assigned.
                    try {
                        orderprofile.service_charge_rate = Double.valueOf(et
                                .getText().toString());
                    } catch (NumberFormatException e) {
                        orderprofile.showMsg("Invalid number!");
                        break;
                    }

                    et = (EditText) Charges.findViewById(R.id.id_govt_tax);
                    try {
                        orderprofile.govt_tax_rate = Double.valueOf(et.getText()
                                .toString());
                    } catch (NumberFormatException e) {
                        orderprofile.showMsg("Invalid number!");
                        break;
                    }

                    et = (EditText) Charges.findViewById(R.id.id_currency);
                    // The currency is stored exactly as typed, with no check.
                    orderprofile.currency = et.getText().toString();

                    CheckBox checkbox = (CheckBox) Charges.findViewById(R.id.no_decimal_pre);
                    orderprofile.no_decimal_pre = checkbox.isChecked();

                    // Reached only when both rates parsed.
                    orderprofile.update_setting();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // No button clicked
                    break;
            }
        }

    };
}
