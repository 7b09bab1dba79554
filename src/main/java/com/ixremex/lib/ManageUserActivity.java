/*
 * Search screen for users, speakers or venues, with the list, queries and messages handled by
 * ManageUserView. onCreate picks the mode from the extras, with search_speaker taking precedence
 * over search_venue, and sets list_type and the search hint. The search button URL-encodes the
 * typed text and calls do_search. Messages from ManageUserView change the hint per list type or,
 * for code 100, return the chosen JSON object as "obj" and close. Back also returns RESULT_OK with
 * an empty "obj", and the first usable location fix is forwarded to the view.
 */
package com.ixremex.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ManageUserActivity  extends baseActivity {
    /**
     * Created only when the intent carries extras; the search button and location handler use it.
     */
    ManageUserView manageUserView;

    protected String userid = "";
    private String venueid = "";
    private boolean search_speaker = false;
    private boolean search_venue = false;

    private String nearby_svr ="https://www.clinic-portal.example/";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_activity);
        actionBar.setSubtitle("Manage User");
        disable_ads();

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            search_speaker =  extras.getBoolean("search_speaker", false);
            search_venue =    extras.getBoolean("search_venue", false);

            venueid = extras.getString("venueid","");

            userid = extras.getString("userid");
            // Receives the root content view so it can find the screen's widgets, plus the server
            // base it queries.
            manageUserView = new ManageUserView(this, findViewById(android.R.id.content), userid, nearby_svr);
            manageUserView.site = "apps";
            manageUserView.APP_ID = extras.getString("APP_ID", "mymasjid");
            manageUserView.venueid = venueid;
            manageUserView.mHandler = mUpdateHandler;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Country code comes from shared preferences, "MY" when unset.
            manageUserView.country_code = sharedPref.getString("countrycode", "MY");

            // Runs before the speaker or venue flags and list_type below are applied to the view.
            manageUserView.firstLoad();

            if(search_speaker == true) {
                if (manageUserView.TitleView!= null) manageUserView.TitleView.findViewById(R.id.secondary_style).setVisibility(View.GONE);
                manageUserView.search_speaker = search_speaker;
                // Speaker mode uses list_type 117 and venue mode 63, the same codes
                // activity_handleMessage maps to their hints.
                manageUserView.list_type = 117;
                EditText editText = (EditText) findViewById(R.id.edit_search);
                editText.setHint("Search Speaker");
            }
            else
            if(search_venue == true) {
                if (manageUserView.TitleView!= null) manageUserView.TitleView.findViewById(R.id.secondary_style).setVisibility(View.GONE);
                manageUserView.search_venue = search_venue;
                manageUserView.list_type = 63;
                EditText editText = (EditText) findViewById(R.id.edit_search);
                editText.setHint("Search Venue");
            }
            else {
                EditText editText = (EditText) findViewById(R.id.edit_search);
                editText.setHint("Search Users");

            }
        }

        ImageButton searchImageButton = (ImageButton) findViewById(R.id.id_search);
        searchImageButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v)
            {
                EditText editText = (EditText)findViewById(R.id.edit_search);
                String new_searchtxt ;

                // an empty search is allowed only when listing venues
                if (editText.getText().toString().length() == 0 && manageUserView.list_type != 63) {
                    manageUserView.showMsg("Please enter text!");
                } else {
                    try {
                        // URL-encoding turns "a b" into "a+b"; UTF-8 is always supported, so the
                        // catch is not expected to run.
                        new_searchtxt = URLEncoder.encode(editText.getText().toString(), "UTF-8");
                        manageUserView.searchtxt = new_searchtxt;
                        manageUserView.do_search();
                    } catch (UnsupportedEncodingException e1) {}
                }
            } }      );
    }

    /**
     * Hides virtual keyboard
     * @param editText
     */
    protected void hideSoftKeyboard(EditText editText) {
        // Input type 0 (TYPE_NULL) also stops the keyboard reopening when the field is touched.
        editText.setInputType(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A repeat count of 0 makes a held back key act once; the empty "obj" still gives the
        // caller a RESULT_OK result.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            setResult(RESULT_OK, new Intent().putExtra("obj", ""));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // UI handler
    @Override
    protected void activity_handleMessage(Message msg)
    {
        try {
            switch (msg.what) {
                case 63:
                    // The local editText declared in this case is reused by the later cases.
                    EditText editText = (EditText) findViewById(R.id.edit_search);
                    editText.setHint("Search Venue");
                    break;
                case 62:
                    editText = (EditText) findViewById(R.id.edit_search);
                    editText.setHint("Search People");
                    break;
                case 65:
                    editText = (EditText) findViewById(R.id.edit_search);
                    editText.setHint("Search Event");
                    break;
                case 117:
                    editText = (EditText) findViewById(R.id.edit_search);
                    editText.setHint("Search Speaker");
                    break;

                case 100:
                {
                    // Code 100 carries the chosen item as a JSONObject in msg.obj; it is returned
                    // as its string form.
                    JSONObject obj = (JSONObject) msg.obj;

                    setResult(RESULT_OK, new Intent().putExtra("obj", obj.toString()));
                    finish();
                    break;
                }
            }
        } catch (Exception ex) {}
    }


    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // The location is stored even when it is not forwarded; forwarding needs a non-empty
        // userid, and updates stop after the first forwarded fix.
        if (location != null && userid.length()>0) {

                stopLocationUpdates();
                if (manageUserView != null) manageUserView.LocationChanged(mCurrentLocation);
        } // if (location != null)
    }
} // class ManageUserActivity
