/*
 * Shows a dialog for creating, editing, deleting, deactivating or publishing a venue. The form is
 * filled from public fields that the caller sets, and a map lets a tap move the venue's
 * coordinates. Each action button copies the form back into those fields. It then either posts
 * them to a server endpoint on a background thread through SaveVenueTask, or, when bsave is false,
 * skips the network. The task's result goes to UpdateHandler, which closes the progress dialog,
 * dismisses the fragment and forwards a Message to the caller's mHandler whose what is save_id and
 * whose Bundle holds the venue data.
 */
package com.ixremex.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The caller must set the public venue fields, mHandler and the flags before the view is created,
 * because onCreateView reads them once to fill and show or hide the form.
 */
public class CheckinFragment extends DialogFragment implements OnMapReadyCallback {

    /**
     * Venue data shared by the form, the map listener, the background task and the result bundle;
     * each action copies the form's text back into these fields before sending.
     */
    public String Locality="";
    public String Venuename="";
    public String venue_type="";
    public String venue_desc="";
    public double Latitude=0;
    public double Longitude=0;
    public String City="";
    /**
     * Receives the final result Message; when it is null the result is simply not delivered.
     */
    public Handler mHandler=null;
    /**
     * Reused for every EditText lookup, so it always points at whichever view was looked up last.
     */
    public EditText et;
    public Context mContext=null;
    public LinearLayout wrapper=null;
    /**
     * An empty id marks a new venue: the description, locality and city fields are hidden, and the
     * task clears every delete, public, latlng and deactivate flag before posting.
     */
    public String venueid="";
    private boolean delete_crop=true;
    File directory=null;
    private ProgressDialog mProgressDialog=null;
    private boolean bdelete=false;
    /**
     * When true, onCreateView sets is_removed and the request carries latlng=1, unless venueid is
     * empty.
     */
    public boolean blatlngedit=false;
    private boolean bmake_public=false;
    /**
     * Either "HALAL" or empty, driven by the checkbox and sent unencoded as venue_status.
     */
    public String venue_status="";
    private boolean edited=false;
    private boolean is_removed=false;

    /**
     * The what code of the Message sent to mHandler, so the caller can tell this dialog's result
     * apart from its other messages.
     */
    public int save_id=100;
    /**
     * Relabels the delete button to "Deactivate" and shows it; a save press resets it to false,
     * while a delete press sends deactivate=1 when it is still set.
     */
    public boolean deactivate=false;
    /**
     * Picks the image_edit layout instead of the check_in layout.
     */
    public boolean image_edit=false;
    /**
     * Base URL for the endpoint; onCreateView replaces it with the application helper's value
     * before any task can run.
     */
    private String nearby_svr="https://www.service.example/";
    public GoogleMap mGoogleMap=null;
    /**
     * When false, a save press sends the form data straight to the caller without contacting the
     * server.
     */
    public boolean bsave=false;
    /**
     * The delete button is visible only while this equals "PRIVATE" (or deactivate is set); the
     * value is sent unencoded as public_status.
     */
    public String public_status="PUBLIC";

    /**
     * Default type id reported to the caller; it is replaced only when the server response
     * contains venue_type_id.
     */
    private int venue_type_id=10;
    static String LOG_TAG="WS";

    /**
     * Static and assigned in onCreateView; the delete and publish handlers read USERID from it.
     */
    static SharedPreferences settings;
    protected AQuery listAq;
    private ArrayAdapter<String> adapter;
    private String items[];
    private AlertDialog.Builder builder;
    AlertDialog alert;
    /**
     * 1000*5 gives 5000 milliseconds.
     */
    public static final int MIN_TIME_REQUEST = 1000*5;
    public String userid;
    SupportMapFragment supportMapFragment=null;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so its
     * messages are handled on that thread.
     */
    private UpdateHandler mUpdateHandler=new UpdateHandler();

    /**
     * Enables the my-location layer only if fine-location permission is granted. Below API 23
     * there are no runtime permissions, so the layer is enabled outright. It then drops a rose
     * marker at the current coordinates and animates the camera to zoom 15.
     */
    @Override
    public void onMapReady(@NonNull final GoogleMap googleMap) {
        mGoogleMap=googleMap;
        boolean bmylocation=false;
        if (Build.VERSION.SDK_INT >=23) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            } else {
                bmylocation=true;
            }
        } else {
            bmylocation=true;
        }
        if (bmylocation) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(Latitude, Longitude)).title("");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
        googleMap.addMarker(markerOptions);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(Latitude, Longitude)).zoom(15).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        // A tap moves the venue to the tapped point: the coordinates are overwritten, every marker
        // is cleared, and one new marker is added, so the map always shows exactly the position
        // that will be saved.
        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng arg0) {
                Latitude=arg0.latitude;
                Longitude=arg0.longitude;
                mGoogleMap.clear();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(Latitude, Longitude));
                // For example, Locality "Town" with a tap at 3.5, 101.25 shows "Town 3.5,101.25".
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), Locality
                                +" "+String.valueOf(Latitude)+","+String.valueOf(Longitude),
                        Toast.LENGTH_LONG);

                toast.setGravity(Gravity.CENTER,
                        toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();

                mGoogleMap.addMarker(markerOptions);
            }
        });
    }

    /**
     * The map fragment was looked up in the activity's fragment manager, not in a child manager,
     * so it is removed there when this dialog is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (supportMapFragment!=null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(supportMapFragment).commit();
        }
    }

    /**
     * Builds the form inside a fresh LinearLayout, fills it from the fields, and wires the save,
     * publish and delete buttons to their flows.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity mAct=getActivity();
        wrapper = new LinearLayout(mAct);

        if (!image_edit) {
            inflater.inflate(R.layout.check_in, wrapper, true);
        } else {
            inflater.inflate(R.layout.image_edit, wrapper, true);
        }
        // The server base is refreshed here, so SaveVenueTask only ever uses the helper's address
        // after the view exists.
        nearby_svr= BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
        mContext=getActivity();
        ContextWrapper cw = new ContextWrapper(mAct);
        // A failure leaves directory null.
        try {
            directory = BravivexApplication.get_external_path();
        } catch (Exception e) {

        }
        // Both branches look up R.id.map in the activity's fragment manager; when it is found, the
        // map loads asynchronously and is delivered to onMapReady.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            supportMapFragment=(SupportMapFragment) mAct.getSupportFragmentManager().findFragmentById(R.id.map);
        } else {
            supportMapFragment=(SupportMapFragment)mAct.getSupportFragmentManager().findFragmentById(R.id.map);
        }
        if (supportMapFragment!=null) {
            supportMapFragment.getMapAsync(this);
        }
        // Must run before any button click, because the delete and publish flows read the user id
        // from these preferences.
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        //CheckBox
        chk1 = (CheckBox) wrapper.findViewById(R.id.checkBox1);
        // The checkbox starts checked when the stored status is "HALAL", and each click rewrites
        // venue_status to match.
        if (chk1!=null) {
            if (venue_status.equals("HALAL")) {
                chk1.setChecked(true);
            }
            chk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (chk1.isChecked()) {
                        venue_status = "HALAL";
                    } else {
                        venue_status = "";
                    }
                }
            });
        }

        et = (EditText) wrapper.findViewById(R.id.venue_name);
        if (et != null) {
            et.setText(Venuename);
        }
        et = (EditText) wrapper.findViewById(R.id.venue_desc);
        if (et != null) {
            et.setText(venue_desc);
            // For a new venue (empty venueid), the description field is hidden but keeps the
            // venue_desc text it was given.
            if (venueid.length()==0) {
                et.setVisibility(View.GONE);
            }
        }
        // An empty name means a new venue, so there is nothing to delete; otherwise the dialog is
        // in edit mode.
        if (Venuename.length() == 0) {
            Button b=(Button)wrapper.findViewById(R.id.btn_delete);
            if (b!=null) {
                b.setVisibility(View.GONE);
            }
        } else {
            edited = true;
        }
        et = (EditText) wrapper.findViewById(R.id.locality);
        if (et != null) {
            et.setText(Locality);
            if (venueid.length()==0) {
                et.setVisibility(View.GONE);
            }
        }
        et = (EditText) wrapper.findViewById(R.id.city_id);
        if (et != null) {
            et.setText(City);
            if (venueid.length()==0) {
                et.setVisibility(View.GONE);
            }
        }
        // The title follows the same empty-name test: "New venue" or "Edit venue".
        if (Venuename.length() == 0) {
            getDialog().setTitle("New venue");
        } else {
            getDialog().setTitle("Edit venue");
            // An edited venue with no type falls back to "restaurant" so the spinner can select a
            // matching entry.
            if (venue_type.length() == 0) {
                venue_type = "restaurant";
            }
            Spinner sp=(Spinner)wrapper.findViewById(R.id.venue_type);
            if (sp!=null) {
                if (venue_type.length()==0) {
                    sp.setVisibility(View.GONE);
                }
               // Selects the adapter entry whose text equals venue_type, so an edited venue opens
               // on its stored type.
               ArrayAdapter myAdap = (ArrayAdapter) sp.getAdapter();
                //set the default according to value
                sp.setSelection(myAdap.getPosition(venue_type));
            }
        }

        final Spinner mySpinner = (Spinner) wrapper.findViewById(R.id.venue_type);
        // Keeps venue_type in step with the spinner and shows the checkbox only for "restaurant".
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                venue_type=mySpinner.getSelectedItem().toString();
                if (venue_type.equals("restaurant")) {
                    wrapper.findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
                } else {
                    wrapper.findViewById(R.id.checkBox1).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Editing the coordinates marks the venue as removed.
        if (blatlngedit) {
            is_removed = true;
        }

        //Save
        Button button = (Button) wrapper.findViewById(R.id.btn_save);
        // A save clears deactivate and bdelete first, so a save never carries delete or deactivate
        // flags from an earlier state.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deactivate = false;
                bdelete = false;
                et = (EditText) wrapper.findViewById(R.id.venue_name);
                if (et != null) {
                    Venuename = et.getText().toString();
                }
                // An empty name stops the save with a toast; later, an empty spinner type also
                // stops it before anything is sent.
                if (Venuename.length() == 0) {
                    showMsg("Please enter venue name!");
                } else {
                    et = (EditText) wrapper.findViewById(R.id.venue_desc);
                    if (et != null) {
                        venue_desc = et.getText().toString();
                    }
                    et = (EditText) wrapper.findViewById(R.id.locality);
                    if (et != null) {
                        Locality = et.getText().toString();
                    }
                    et = (EditText) wrapper.findViewById(R.id.city_id);
                    if (et!=null) {
                        City=et.getText().toString();
                    }
                    //SPINNER
                    Spinner sp=(Spinner)wrapper.findViewById(R.id.venue_type);
                    if (sp!=null) {
                        venue_type=sp.getSelectedItem().toString();
                    }
                    if (venue_type.length()==0) {
                        showMsg("undefine venue_type");
                        return;
                    }
                    // With bsave set, a spinner progress dialog is shown and the task is started
                    // with next id 101. Otherwise message 101 goes straight to UpdateHandler,
                    // which hands the form data to the caller without a request.
                    if (bsave) {
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setMessage("Saving data...");
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                        // From Honeycomb on, execute() runs tasks one at a time, so the thread
                        // pool executor is used to let this task run alongside others.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            new SaveVenueTask(101).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
                        } else {
                            new SaveVenueTask(101).execute(mContext);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what=101;
                        mUpdateHandler.sendMessage(msg);
                    }
                }

            }
        });

        //Make public
        button = (Button) wrapper.findViewById(R.id.btn_public);
        // The button is hidden here; its listener asks for confirmation and passes the answer to
        // dialogClickListener.
        if (button!=null) {
            button.setVisibility(View.GONE);
            if (deactivate) {
                button.setVisibility(View.GONE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("The venue can be queried publicly, please make sure the location is correct. Are you sure?").setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();

                }
            });
        }

        //Delete
        button = (Button) wrapper.findViewById(R.id.btn_delete);
        // Hidden unless public_status is "PRIVATE", but deactivate overrides that by relabeling
        // the button and showing it.
        if (button!=null) {
            if (!public_status.equals("PRIVATE")) {
                button.setVisibility(View.GONE);
            }
            if (deactivate) {
                button.setText("Deactivate");
                button.setVisibility(View.VISIBLE);
            }
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the save path, these lookups assume that every field and the spinner
                    // exist in the inflated layout.
                    et = (EditText) wrapper.findViewById(R.id.venue_name);
                    Venuename = et.getText().toString();
                    if (Venuename.length() == 0) {
                        showMsg("Please enter venue name!");
                    } else {
                        et = (EditText) wrapper.findViewById(R.id.venue_desc);
                        if (et != null) {
                            venue_desc = et.getText().toString();
                        }
                        et = (EditText) wrapper.findViewById(R.id.locality);
                        Locality = et.getText().toString();
                        userid = settings.getString("USERID", "");
                        Spinner sp=(Spinner)wrapper.findViewById(R.id.venue_type);
                        venue_type=sp.getSelectedItem().toString();
                        et = (EditText) wrapper.findViewById(R.id.locality);
                        Locality = et.getText().toString();
                        et = (EditText) wrapper.findViewById(R.id.city_id);
                        City = et.getText().toString();

                        // The progress text reflects which action the task will request.
                        mProgressDialog = new ProgressDialog(mContext);
                        if (deactivate) {
                            mProgressDialog.setMessage("Deactivating data...");
                        } else {
                            mProgressDialog.setMessage("Deleting data...");
                        }
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                        // Set just before the task starts, because doInBackground reads it on its
                        // worker thread to add delete=1; next id 100 leads to the short result
                        // bundle.
                        bdelete=true;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
                        } else {
                            new SaveVenueTask(100).execute(mContext);
                        }
                    }
                }
            });
        }

        return wrapper;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Shows a long toast centred on screen, with its default offsets halved.
     */
    private void showMsg(String msg) {
        Toast toast = Toast.makeText(mContext,
                msg,
                Toast.LENGTH_LONG);

        toast.setGravity(Gravity.CENTER,
                toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Assigned in onCreateView and read inside its own click listener.
     */
    private CheckBox chk1;
    // Dialog Listener
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    et = (EditText) wrapper.findViewById(R.id.venue_name);
                    Venuename = et.getText().toString();
                    if (Venuename.length() == 0) {
                        showMsg("Please enter venue name!");
                    } else {
                        et = (EditText) wrapper.findViewById(R.id.venue_desc);
                        if (et != null) {
                            venue_desc = et.getText().toString();
                        }
                        et = (EditText) wrapper.findViewById(R.id.locality);
                        Locality = et.getText().toString();
                        et = (EditText) wrapper.findViewById(R.id.city_id);
                        City = et.getText().toString();
                        userid = settings.getString("USERID", "");
                        Spinner sp=(Spinner)wrapper.findViewById(R.id.venue_type);
                        if (sp!=null) {
                            venue_type=sp.getSelectedItem().toString();
                        }
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setMessage("Saving data...");
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setMax(100);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.show();
                        // Only takes effect when venueid is non-empty, since the task clears the
                        // flag for new venues.
                        bmake_public = true;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
                        } else {
                            new SaveVenueTask(100).execute(mContext);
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
     * Posts the outer fragment's current field values to the server off the main thread and, on
     * success, reports nextid to UpdateHandler.
     */
    public class SaveVenueTask extends AsyncTask<Context, Void, Boolean> {
        private int nextid=100;
        /**
         * 100 leads to the short result bundle after dismissal and 101 to the full form bundle;
         * any value of 0 or less suppresses the message.
         */
        SaveVenueTask(int next_id) {
            nextid=next_id;
        }
        /**
         * Passes the string's UTF-8 bytes to OBase64.encodeToString with flag 0 and returns the
         * result, or an empty string if UTF-8 is unavailable.
         */
        protected String encode64(String str) {
            String strBase64="";
            try {
            strBase64=OBase64.encodeToString(str.getBytes("UTF-8"),0);
            } catch (UnsupportedEncodingException e) {
            }
            return strBase64;
        }

        @Override
        protected Boolean doInBackground(Context... params) {
            Boolean bRet=false;
            JSONArray mJson=null;
            String function_id="67";
            try {
                String s_url = nearby_svr+"apps/sc_functions.php";
                String s_param="function_id="+String.valueOf(function_id);
                s_param=s_param+"&userid="+userid;
                // URLEncoder with UTF-8 turns "Cafe A&B" into "Cafe+A%26B", so an ampersand in a
                // name cannot split the body into extra parameters.
                s_param=s_param+"&venuename="+ URLEncoder.encode(Venuename, "UTF-8");
                s_param=s_param+"&venue_desc="+ URLEncoder.encode(venue_desc, "UTF-8");
                if (Locality.length() > 0) {
                    // The one-argument encode uses the platform's default charset, unlike the
                    // UTF-8 calls around it.
                    s_param = s_param + "&locality=" + URLEncoder.encode(Locality);
                }
                if (City.length()>0) {
                    // The city is sent through encode64 rather than URL encoding, and only when it
                    // is non-empty.
                    s_param=s_param+"&city="+encode64(City);
                }
                s_param=s_param+"&venue_type="+URLEncoder.encode(venue_type, "UTF-8");

                //HALAL or empty
                s_param=s_param+"&venue_status="+venue_status;
                s_param=s_param+"&public_status="+public_status;

                // String.valueOf on a double gives, for example, "0.0" for an unset coordinate and
                // "3.5" for 3.5.
                s_param=s_param+"&lat="+String.valueOf(Latitude);
                s_param=s_param+"&lng="+String.valueOf(Longitude);

                // Without a venue id the request can only create a venue, so all action flags are
                // cleared; this also resets the outer fields for any later press.
                if (venueid.length()>0) {
                    s_param=s_param+"&venueid="+venueid;
                } else{
                    bdelete=false;
                    bmake_public=false;
                    blatlngedit=false;
                    deactivate=false;
                }

                if (deactivate){
                    s_param=s_param+"&deactivate=1";
                }
                if (bdelete) {
                    s_param = s_param + "&delete=1";
                }
                if (bmake_public) {
                    s_param=s_param+"&public=1";
                }

                if (blatlngedit) {
                    s_param=s_param+"&latlng=1";
                }
                Log.d(LOG_TAG, s_url+"?"+s_param);
                // The first object's venueid replaces the field, and optString yields an empty
                // string when the key is absent. venue_type_id is read only when present, and a
                // JSON error still counts as success.
                mJson = get_post_method(nearby_svr + "apps/sc_functions.php", s_param);
                if (mJson != null && mJson.length()>0) {
                    try {
                        venueid =mJson.getJSONObject(0).optString("venueid");
                        if (mJson.getJSONObject(0).has("venue_type_id")) {
                            venue_type_id =mJson.getJSONObject(0).getInt("venue_type_id");
                        }
                    } catch (JSONException e) {
                    }

                    bRet=true;
                    Log.d(LOG_TAG, s_param + " ok"+venueid);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Repeats the success test outside the try, so a null or empty array (including after
            // an encoding error) returns false.
            if (mJson != null && mJson.length()>0) {
                bRet=true;
            }

            return bRet;
        }
        /**
         * Sends urlParameters as a POST body without following redirects. It returns the parsed
         * JSON array on HTTP 200, or null on any other status, I/O error or parse error.
         */
        protected JSONArray get_post_method(String url, String urlParameters) {
            URL nurl = null;
            StringBuilder s=new StringBuilder();
            JSONArray mJson=null;
            HttpURLConnection connection = null;
            try {
                // The no-argument getBytes uses the platform default charset; Content-Length is
                // this byte count, so "a=1&b=2" is sent with length 7.
                byte[] postData = urlParameters.getBytes();
                int postDataLength = postData.length;
                nurl = new URL(url);
                connection = (HttpURLConnection) nurl.openConnection();
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setUseCaches(false);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);

                // getResponseCode completes the request and blocks until the status arrives; the
                // writer is flushed and closed only after that.
                int HttpResult = connection.getResponseCode();
                Log.i("POST", "HTTP Response is : " + connection.getResponseMessage() + ": " + HttpResult);

                wr.flush();
                wr.close();

                // The body is read line by line, with a newline appended to each, then parsed as a
                // single JSONArray; a parse failure leaves the result null.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        s.append(line + "\n");
                        Log.d(LOG_TAG,line);
                    }
                    in.close();
                    try {
                        Log.d(LOG_TAG,"f="+s.toString());
                        mJson= new JSONArray(s.toString());

                    } catch (JSONException e) {
                        Log.e("log_tag", "Error parsing data " + e.toString());
                    }
                    System.out.println(""+s.toString());
                } else {
                    System.out.println(connection.getResponseMessage());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released whether the request succeeded or threw.
                if(connection != null) connection.disconnect();
            }
            return mJson;
        }

        /**
         * Runs on the main thread. On success it posts nextid to UpdateHandler; on failure it
         * shows a toast and leaves the progress dialog as it is.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                if (nextid > 0) {
                    Message msg = new Message();
                    msg.what = nextid;
                    mUpdateHandler.sendMessage(msg);
                }
            } else {
                showMsg("Login failed!");
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives progress and completion codes and turns them into dialog updates and a result
     * message for the caller's mHandler.
     */
    class UpdateHandler extends android.os.Handler {
        public void handleMessage(Message msg) {
            try {
                String str_status;
                switch (msg.what) {
                    // Code 102 expects msg.obj to be a numeric string; for example, "40" sets the
                    // progress to 40.
                    case 102:
                        str_status = (String) msg.obj;
                        if (mProgressDialog!=null) {
                            mProgressDialog.setProgress(Integer.valueOf(str_status));
                        }
                        break;
                    // Code 100 closes the progress dialog and this fragment, then sends the caller
                    // a short bundle: venueid, name, the venue flag and the type id.
                    case 100:
                        if (mProgressDialog!=null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        dismiss();
                        Message nmsg = new Message();
                        nmsg.what = save_id;
                        Bundle bd = new Bundle();
                        bd.putString("venueid", venueid);
                        bd.putString("name", Venuename);
                        bd.putBoolean("venue", true);
                        bd.putInt("venue_type_id",venue_type_id);
                        nmsg.setData(bd);
                        if (mHandler!=null) {
                            mHandler.sendMessage(nmsg);
                        }
                        break;
                    // Code 101 dismisses the progress dialog only when bsave is set, since that is
                    // the only case in which it was created. It then sends the full form,
                    // including the coordinates from the last map tap.
                    case 101:
                        if (bsave) { //if bsave=false, no need save
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                        Log.d("MM", "601:<<");
                        Message m = new Message();
                        m.what = save_id;
                        Bundle b = new Bundle();
                        b.putString("venueid", venueid);
                        b.putString("name", Venuename);
                        b.putString("venue_desc", venue_desc);
                        b.putString("venue_type", venue_type);
                        b.putString("venue_status", venue_status);
                        b.putString("city", City);
                        b.putString("locality", Locality);
                        b.putDouble("lat", Latitude);
                        b.putDouble("lng", Longitude);
                        b.putBoolean("venue", true);
                        b.putInt("venue_type_id",venue_type_id);
                        m.setData(b);
                        Log.d("MM", "601:<<<<<");
                        if (mHandler!=null) {
                            mHandler.sendMessage(m);
                        }
                        dismiss();
                        break;
                }
            } catch (Exception e) {
                Log.e("CBACT", "Message Handler=" + msg.what + " err=" + e.getMessage());
            }
        }
    }
}
