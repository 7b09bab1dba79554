/*
 * Shows a saved-post profile screen through a SavedProfile that onCreate builds from intent
 * extras. The screen is then driven by message codes handled in activity_handleMessage. Those
 * codes open menu-edit and profile-edit dialogs, or launch the GetMenu picker, the gallery or the
 * camera, and results come back through onActivityResult by request code. The lview field carries
 * a row view from a message to its dialog listener or activity result, so each of those expects
 * the matching message to have run first. A picked image is shown in a GPUImageView and uploaded
 * two seconds later, and a receiver registered while resumed shows a message on an IMG_PROFILE
 * broadcast.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ixremex.lib.GPUImageFilterTools;
import com.ixremex.lib.ActivityCamera2;
import com.ixremex.lib.GetMenu;
import com.ixremex.lib.UploadService;
import com.ixremex.lib.baseActivity;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedActivity extends baseActivity {

    /**
     * Request codes for the gallery and camera pickers; the menu pickers use the literal codes 150
     * and 160 instead.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;
    /**
     * Assigned only in onCreate, and only when the launching intent has extras; the handlers below
     * use it without a null check, except onLocationChanged.
     */
    private SavedProfile userprofile;
    /**
     * Taken from the "edit" extra, defaulting to false; it decides whether message 602 and the
     * settings menu item open the profile editor or show "Can't edit!".
     */
    private boolean edited;
    private String userid = "";
    private String profile_id = "";
    /**
     * Shared between activity_handleMessage, dialogClickListener and onActivityResult. After
     * message 300 it holds the inflated dialog layout, whose tag is the original row view. After
     * 302 or 303 it holds the row view itself, whose tag is the row's JSONObject.
     */
    private View lview = null;
    private String solat_svr = "https://www.app-server.example/";
    /**
     * Stays null until handleImage finds the gpuimage view in TitleView; saveImage passes it to
     * saveToPictures.
     */
    private GPUImageView mGPUImageView = null;
    private SavingHandler mSavingHandler = new SavingHandler();
    /**
     * Delays the upload so that the image loaded into the GPUImageView gets time to render first.
     */
    class SavingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            saveImage();
        }

        /**
         * Removes any pending what=0 message before posting a new one, so repeated picks collapse
         * into one upload. For example, picks at 0 ms and 1500 ms with a 2000 ms delay give a
         * single saveImage call at 3500 ms.
         */
        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    private String nearby_svr = "https://www.app-server.example/";
    /**
     * Inflated edit_profile layout of the open profile dialog; dialogClickListener2 reads the
     * nickname and motto fields from it.
     */
    private View profile_edit = null;
    /**
     * Created lazily on the first onResume and reused on later resumes.
     */
    private DataUpdateReceiver dataUpdateReceiver = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        activate_ads();
        Bundle extras = getIntent().getExtras();
        actionBar.setSubtitle("Saved Post");
        if (extras != null) {
            userid = extras.getString("userid");
            profile_id = extras.getString("profile_id");
            edited = extras.getBoolean("edit",false);
            // The profile gets the activity's root content view, the profile id and the server
            // base URL, and it reports back through mUpdateHandler.
            userprofile = new SavedProfile(this, findViewById(android.R.id.content), profile_id, nearby_svr);
            userprofile.userid = userid;
            userprofile.mHandler = mUpdateHandler;
            final SharedPreferences survey_detail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The country code comes from the default shared preferences and falls back to "MY"
            // when none is stored.
            userprofile.country_code = survey_detail.getString("countrycode", "MY");
            userprofile.firstLoad();
            // Copied after firstLoad, so firstLoad runs before the profile's edited flag is set.
            userprofile.edited = edited;
        }


    }


    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // Shows user info only when the profile's jarray is non-empty and the message
                // carries an EditText.
                case 62:
                    if (userprofile.jarray.length() > 0) {
                        if (msg.obj != null)
                            userprofile.softnetclass.show_user_info(userprofile.jarray, (EditText) msg.obj);
                    }
                    break;
                // Both codes expect msg.obj to be an EditText whose tag holds the JSONArray to
                // show; a failure here is swallowed by the inner catch.
                case 3000:
                case 3001:
                    try {
                        EditText obj = (EditText) msg.obj;
                        JSONArray jresp = (JSONArray)obj.getTag();
                        userprofile.softnetclass.show_user_info(jresp, obj);
                    }
                    catch (Exception e) {
                    }
                    break;

                // Uploads right away, bypassing SavingHandler's 2000 ms delay.
                case 99:
                    saveImage();
                    break;
                // msg.obj is a menu row view tagged with its JSONObject. lview is then replaced by
                // the inflated dialog layout, whose tag points back to the row, so
                // dialogClickListener can go from layout to row to JSON.
                case 300:
                    lview = (View) msg.obj;
                    JSONObject jx = (JSONObject) lview.getTag();
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                    builder2.setMessage("Editing");
                    LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    lview = layoutInflater.inflate(R.layout.menu_edit_layout, null);
                    lview.setTag(msg.obj);
                    CheckBox chk = (CheckBox) lview.findViewById(R.id.id_share);
                    EditText edit = (EditText) lview.findViewById(R.id.menu_name);
                    edit.setText(jx.optString("name"));
                    // The share checkbox is hidden, and the positive button always writes share =
                    // 1.
                    chk.setVisibility(View.GONE);
                    edit = (EditText) lview.findViewById(R.id.menu_desc_id);
                    if (edit != null) {
                        edit.setText(jx.optString("menu_desc"));
                    }
                    edit = (EditText) lview.findViewById(R.id.sub_category);
                    if (edit != null) {
                        edit.setText(jx.optString("sub_category"));
                    }
                    RadioGroup mRadioGroup = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
                    // Any category other than exactly "FOOD" selects drink, including a missing
                    // key, because optString returns an empty string then.
                    if (jx.optString("menu_category").equals("FOOD"))
                        mRadioGroup.check(R.id.food_id);
                    else mRadioGroup.check(R.id.drink_id);
                    edit = (EditText) lview.findViewById(R.id.price_unit);
                    edit.setText(jx.optString("price_unit"));
                    builder2.setView(lview);
                    builder2.setMessage("Edit Menu").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                    break;
                // Opens GetMenu to pick an item for the row's venue, with zero coordinates. The
                // chosen menuid comes back under request code 160.
                case 302: {
                    lview = (View) msg.obj;
                    JSONObject jt = (JSONObject) lview.getTag();
                    Intent intent1 = new Intent(this, GetMenu.class);
                    intent1.putExtra("name", "");
                    intent1.putExtra("lat", 0.00);
                    intent1.putExtra("lng", 0.00);
                    intent1.putExtra("checkin", true);
                    intent1.putExtra("moduleid", "");
                    intent1.putExtra("venueid", jt.optString("venueid"));
                    intent1.putExtra("subcategory", "VENUEITEM");
                    intent1.putExtra("userid", userid);
                    intent1.putExtra("click_done", true);
                    intent1.putExtra("new_menu", true);
                    startActivityForResult(intent1, 160);
                }
                break;
                // Opens GetMenu to pick a venue near mCurrentLocation, with the result under code
                // 150. If no location has arrived yet, getLatitude fails and the outer catch drops
                // the message, so nothing is launched.
                case 303: {
                    lview = (View) msg.obj;
                    JSONObject jt = (JSONObject) lview.getTag();
                    Intent intent1 = new Intent(this, GetMenu.class);
                    intent1.putExtra("name", "");
                    intent1.putExtra("lat", mCurrentLocation.getLatitude());
                    intent1.putExtra("lng", mCurrentLocation.getLongitude());
                    intent1.putExtra("checkin", true);
                    intent1.putExtra("moduleid", "");
                    intent1.putExtra("venueid", "");
                    intent1.putExtra("subcategory", "VENUE");
                    intent1.putExtra("userid", userid);
                    intent1.putExtra("click_done", true);
                    intent1.putExtra("new_menu", true);
                    startActivityForResult(intent1, 150);
                }
                break;
                case 601://gallery
                    Intent intent1 = new Intent(Intent.ACTION_PICK);
                    intent1.setType("image/*");
                    startActivityForResult(intent1, REQUEST_PICK_IMAGE);
                    break;
                case 600:
                    Intent intent = new Intent(this, ActivityCamera2.class);
                    intent.putExtra("camera", true);
                    startActivityForResult(intent, REQUEST_PICK_CAMERA);
                    break;
                // Opens the same profile editor as the settings menu item, reading the current
                // nickname and motto from the JSONObject on TitleView's tag.
                case 602:
                    if (edited) {
                        builder2 = new AlertDialog.Builder(this);
                        layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        profile_edit = layoutInflater.inflate(R.layout.edit_profile, null);
                        jx = (JSONObject) userprofile.TitleView.getTag();
                        edit = (EditText) profile_edit.findViewById(R.id.nickname);
                        edit.setText(jx.optString("nickname"));
                        edit = (EditText) profile_edit.findViewById(R.id.user_motto);
                        edit.setText(jx.optString("user_motto"));
                        builder2.setView(profile_edit);
                        builder2.setMessage("Edit Profile").setPositiveButton("Yes", dialogClickListener2)
                                .setNegativeButton("No", dialogClickListener2).show();
                    }
                    else userprofile.showMsg("Can't edit!");
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * On Yes, the edits are written only when the name field is non-empty. The values go into the
     * row JSON under *_temp keys, and action 47 is then requested with the row view.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    View res = (View)lview.getTag();
                    JSONObject rs = (JSONObject) res.getTag();
                    EditText edit = (EditText) lview.findViewById(R.id.menu_name);
                    if (edit.getText().toString().length() > 0) {
                        try {
                            rs.put("menu_name_temp", edit.getText().toString());
                            rs.put("share", 1);
                            edit = (EditText) lview.findViewById(R.id.menu_desc_id);
                            rs.put("menu_desc_temp", edit.getText().toString());
                            edit = (EditText) lview.findViewById(R.id.sub_category);
                            rs.put("sub_category_temp", edit.getText().toString());
                            edit = (EditText) lview.findViewById(R.id.price_unit);
                            // The price is parsed with Double.valueOf, so "12.50" is stored as
                            // 12.5. An empty or non-numeric price throws NumberFormatException,
                            // which the catch swallows: no server action is sent, but the keys
                            // written before this line stay in the JSON.
                            rs.put("price_unit_temp", Double.valueOf(edit.getText().toString()));
                            RadioGroup mRadioGroup = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
                            if (mRadioGroup.getCheckedRadioButtonId() == R.id.food_id)
                                rs.put("menu_type_temp", "FOOD");
                            else rs.put("menu_type_temp", "DRINK");
                            // A false result from do_server_action means no request was started,
                            // and the user sees "process busy!".
                            if (!userprofile.do_server_action(47, res, null)) {
                                userprofile.showMsg("process busy!");
                            }
                            else {
                                userprofile.showMsg("Wait...");
                            }
                        } catch (JSONException | NumberFormatException e) {
                        }
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };

    /**
     * On Yes, nickname and user_motto are written straight into TitleView's tag JSON, not under
     * *_temp keys. Both keyboards are hidden, and then action 35 is requested with TitleView.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    JSONObject rs = (JSONObject)userprofile.TitleView.getTag();
                    EditText edit = (EditText) profile_edit.findViewById(R.id.nickname);
                    try {
                        rs.put("nickname", edit.getText().toString());
                        EditText motto = (EditText) profile_edit.findViewById(R.id.user_motto);
                        rs.put("user_motto", motto.getText().toString());
                        hideSoftKeyboard(edit);
                        hideSoftKeyboard(motto);
                        if (!userprofile.do_server_action(35, userprofile.TitleView, null)) {
                            userprofile.showMsg("process busy!");
                        }
                        else {
                            userprofile.showMsg("Wait...");
                        }
                    } catch (JSONException e) {
                    }


                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        }
    };


    /**
     * Resolves a file path from a URI in one of three ways. A content URI is queried and its DATA
     * column is parsed as a URI to take the path, keeping "unknown" when the query returns no
     * rows. A file URI gives its path directly. Any other scheme gives "unknown_" plus the last
     * segment, so a URI ending in b.png becomes "unknown_b.png".
     */
    public static String getFileNameByUri(Context context, Uri uri)
    {
        String filepath = "unknown";//default fileName
        if (uri.getScheme().toString().compareTo("content")==0)
        {      //content://media/external/images/media/2
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst())
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // DATA column, and nothing here catches it.
                int column_index = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Images.Media.DATA);
                String s = cursor.getString(column_index);
                Uri filePathUri = Uri.parse(s);
                filepath = filePathUri.getPath().toString();
            }
        }
        else if (uri.getScheme().compareTo("file")==0)
        {         //file:///storage/external/images/media/2
            filepath = uri.getPath().toString();
        }
        else
        {
            filepath = "unknown_" + uri.getLastPathSegment();
        }
        return filepath;
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(dataUpdateReceiver);
    }
    @Override
    public void onResume() {
        super.onResume();
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(
                "IMG_PROFILE");
        registerReceiver(dataUpdateReceiver, intentFilter);
    }
    /**
     * The file name is the current time in milliseconds, for example "1234567890123.png". The
     * query string names function 7 and the user, and the upload intent is passed with the
     * GPUImageView to saveToPictures.
     */
    private void saveImage() {
        CharSequence leText = "Uploading profile image...wait!";
        userprofile.showMsg(String.valueOf(leText));
        String fileName = System.currentTimeMillis() + ".png";
        String urlstr = "function_id=" + String.valueOf(7) + "&userid=" + userid;

        Intent upload_this_file = new Intent(this, UploadService.class);
        upload_this_file.putExtra("querystr", urlstr);
        upload_this_file.putExtra("svr_url", "apps/sc_functions.php?");
        upload_this_file.putExtra("id", 100);
        upload_this_file.putExtra("delete", true);
        upload_this_file.putExtra("title", "Profile Image...");
        GPUImageFilterTools.saveToPictures(mGPUImageView, fileName, upload_this_file, null);
    }

    @Override
    public void onActivityResult(int requestCode,
                                             int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_CAMERA:
                if (resultCode == RESULT_OK) {
                    handleImage(data.getData());
                }
                break;
            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    handleImage(data.getData());
                }
                break;
            case 150:
                try {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            String menuid = data.getStringExtra("venueid");
                            JSONObject rs = (JSONObject) lview.getTag();
                            rs.put("venueid",menuid);
                            userprofile.update_menu_by_venue(lview);
                        }
                    }
                }
                catch (JSONException e) {

                }
                break;
            case 160:
                try {
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            String menuid = data.getStringExtra("menuid");
                            JSONObject rs = (JSONObject) lview.getTag();
                            rs.put("menuid",menuid);
                            userprofile.update_menu(lview);
                        }
                    }
                }
                catch (JSONException e) {

                }
                break;
        }
    }
    /**
     * Swaps TitleView from the static profile image to the GPU view. A file URI is loaded as a
     * File, and any other URI directly. The view uses a 1:1 ratio, and the upload is scheduled
     * 2000 ms later.
     */
    private void handleImage(final Uri selectedImage) {
        View v = userprofile.TitleView;
        v.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
        v.findViewById(R.id.profile_img).setVisibility(View.GONE);
        mGPUImageView = (GPUImageView)v.findViewById(R.id.gpuimage);
        if (mGPUImageView != null) {
            if ("file".equals(selectedImage.getScheme())) {
                mGPUImageView.setImage(new File(selectedImage.getPath()));
            } else {
                mGPUImageView.setImage(selectedImage);
            }
            mGPUImageView.setRatio(1.0f);
            mSavingHandler.sleep(2000);
        }
    }

    /**
     * Setting the input type to 0 removes the field's editable type, so it stops raising the
     * keyboard; the open keyboard is then hidden through the field's window token.
     */
    protected void hideSoftKeyboard(EditText input) {
        input.setInputType(0);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Only the IMG_PROFILE action shows the done message, and that is the only action the filter
     * in onResume registers.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CharSequence leText = "";
            if (intent.getAction().equals("IMG_PROFILE")) {
                leText = "Image profile uploaded ... done!";
                userprofile.showMsg(String.valueOf(leText));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.action_setting:
                if (edited) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    profile_edit = layoutInflater.inflate(R.layout.edit_profile, null);
                    JSONObject jx = (JSONObject) userprofile.TitleView.getTag();
                    EditText edit = (EditText) profile_edit.findViewById(R.id.nickname);
                    edit.setText(jx.optString("nickname"));
                    edit = (EditText) profile_edit.findViewById(R.id.user_motto);
                    edit.setText(jx.optString("user_motto"));
                    builder.setView(profile_edit);
                    builder.setMessage("Edit Profile").setPositiveButton("Yes", dialogClickListener2)
                            .setNegativeButton("No", dialogClickListener2).show();
                }
                else userprofile.showMsg("Can't edit!");
                break;
            case R.id.action_share:
                try {
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    String sAux = "\n" + "Let me recommend you this "+getResources().getString(R.string.app_name) + " app" + "\n\n";
                    // The shared text ends with the store listing address built from this app's
                    // package name.
                    i.putExtra(android.content.Intent.EXTRA_TEXT, sAux + "https://play.google.com/store/apps/details?id=" + this.getPackageName() + "\n\n");
                    startActivity(Intent.createChooser(i, "Recommend to friend:choose one"));
                } catch (Exception e) {
                }
                break;
            case R.id.action_forgot_password:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the forgot-password page under solat_svr in whatever app handles
                // ACTION_VIEW.
                intent.setData(Uri.parse(solat_svr+"apps/index.php/pie-register-forgot-password/"));
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if (mCurrentLocation != null) {
            if (userid.length() > 0) {
                stopLocationUpdates();
                if (userprofile != null) {
                    userprofile.LocationChanged(mCurrentLocation);
                }
            }
        }
    }

}
