/*
 * Shows one venue's details and map, and lets the user add a venue, edit it, or send and cancel
 * membership or admin requests for it. onCreate reads the venue JSON from the launching intent. A
 * JSON carrying member_status is drawn by setupDetail, and anything else starts add-venue mode.
 * The field json is the shared venue state: dialogs copy it into chkserver calls, and
 * activity_handleMessage writes replies back into it and redraws through setupDetail. onMapReady
 * and onLocationChanged place the marker and camera, and an admin's map tap sets the position the
 * edit dialog later proposes.
 */
package com.ixremex.lib;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses inherited members such as actionBar, mUpdateHandler, mCurrentLocation, home_finish, showMsg
 * and stopLocationUpdates.
 */
public class VenueDetailActivity extends baseActivity implements OnMapReadyCallback {

	/**
	 * Server helper built in onCreate with this activity's update handler, so its replies arrive
	 * in activity_handleMessage.
	 */
	protected ChkServer chkserver;
	/**
	 * View whose tag holds the JSON that dialogClickListener adds venue_contact to; it must be set
	 * and tagged before that listener runs.
	 */
	protected View lview;

	/**
	 * Venue being shown; activity_handleMessage updates it in place, so views tagged with this
	 * same object see the new member_status.
	 */
	protected JSONObject json = null;
	/**
	 * True when member_status is 2 or in add-venue mode; it gates the edit dialog and map-tap
	 * relocation.
	 */
	protected boolean isAdmin = false;
	protected String userid;
	protected DatabaseHandler mOpenHelper;
	/**
	 * Most recently inflated edit dialog layout; case 43 of activity_handleMessage reads its
	 * fields.
	 */
	protected View venue_edit_view = null;
	private String nearby_svr = "https://www.venues.example/";
	private String nearby_svr2="https://www.venues.example/";
	protected boolean bfirst = false;
	protected boolean new_venue = false;
	/**
	 * When set by the launching intent, a successful save returns the saved venue as the result
	 * and closes the activity.
	 */
	protected boolean finish_on_done=false;
	/**
	 * Set by a map tap; the edit dialog then proposes the tapped position instead of the stored
	 * lat and lng.
	 */
	protected boolean loc_changed=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue_detail);
		/*Set title*/
		actionBar.setSubtitle("Venue Details");

		activate_ads();
		
		// Without extras nothing below runs: no server helper, no details and no map callback.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			new Random().nextInt(2);
			nearby_svr=nearby_svr2;
			
			chkserver = new ChkServer(this,nearby_svr,"apps");
			chkserver.mHandler = mUpdateHandler;
			
			userid=extras.getString("userid", "");
			finish_on_done=extras.getBoolean("finish_on_done",false);

			mOpenHelper = BravivexApplication.getHelper(this);
			// Replaces the extras value with the stored profile user_id; an empty value is treated
			// as signed out by the request button.
			userid=mOpenHelper.get_meta_data("profile", "user_id");
			Log.d("userid", userid);
			try {
				// A missing json extra yields an empty string, which fails to parse and, like any
				// parse error, falls into add-venue mode.
				json=new JSONObject(extras.getString("json", ""));
				Log.d("json",json.toString());
				// Only a JSON that has member_status counts as an existing venue; a parsed object
				// without it is treated as new.
				if(json.has("member_status"))
					setupDetail();
				else 
					new_venue = true;	
			
			}
			catch(JSONException e)
			{
				Log.d("err", e.getMessage());
				new_venue = true;
			}
			// Add-venue mode: the user becomes admin, detail rows are hidden, requests stay
			// disabled until a save, and the edit button becomes Add.
			if(new_venue){
				isAdmin=true;
				new AQuery(this);
				findViewById(R.id.id_venue_name).setVisibility(View.GONE);
				findViewById(R.id.id_venue_desc).setVisibility(View.GONE);
				findViewById(R.id.id_locality).setVisibility(View.GONE);
				findViewById(R.id.id_city).setVisibility(View.GONE);
				findViewById(R.id.id_venue_type).setVisibility(View.GONE);
				findViewById(R.id.id_latlng).setVisibility(View.GONE);	
				findViewById(R.id.id_member_info).setVisibility(View.GONE);
				((Button)findViewById(R.id.id_request)).setEnabled(false);
				((Button)findViewById(R.id.id_venue_edit)).setText("Add");
				findViewById(R.id.id_venue_edit).setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(VenueDetailActivity.this);
						LayoutInflater inflater;

						inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
						venue_edit_view = inflater.inflate(R.layout.venue_edit_view, null);
						AQuery aq=new AQuery(venue_edit_view);
						// Proposes the current fix as the new venue's position when one exists;
						// otherwise the lat and lng fields start empty.
						if(mCurrentLocation != null){
							aq.id(R.id.id_venue_lat).text(String.valueOf(mCurrentLocation.getLatitude()));
							aq.id(R.id.id_venue_lng).text(String.valueOf(mCurrentLocation.getLongitude()));
						}
						alert.setView(venue_edit_view);
						alert.setTitle("Edit Venue")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								EditText venue_name = (EditText)venue_edit_view.findViewById(R.id.id_venue_name);
								// An empty name aborts the save and only shows a message.
								if(venue_name.getText().toString().length() > 0){
									// json is replaced here, so case 67 later fills venueid and
									// status into this new object before setupDetail redraws from
									// it.
									json = new JSONObject();			
									try{
										
										Spinner spinner = (Spinner)venue_edit_view.findViewById(R.id.venue_type);
										if(spinner != null)
											json.put("venue_type",spinner.getSelectedItem().toString());
										else
											json.put("venue_type","Others");
										// Sent empty; case 67 copies the venueid from the save
										// reply into json.
										json.put("venueid", "");
										json.put("name", ((EditText)venue_edit_view.findViewById(R.id.id_venue_name)).getText().toString());
										json.put("venue_desc",((EditText)venue_edit_view.findViewById(R.id.id_venue_desc)).getText().toString());
										json.put("locality", ((EditText)venue_edit_view.findViewById(R.id.id_venue_locality)).getText().toString());
										json.put("city",((EditText)venue_edit_view.findViewById(R.id.id_venue_city)).getText().toString());
										json.put("lat", ((EditText)venue_edit_view.findViewById(R.id.id_venue_lat)).getText().toString());
										json.put("lng", ((EditText)venue_edit_view.findViewById(R.id.id_venue_lng)).getText().toString());
										json.put("venue_status", "ACTIVE");
										json.put("public_status", "PRIVATE");	
										chkserver.save_venue_profile(json);
									}
									catch(JSONException e){}

								}else{
									showMsg("Failed. Name not entered!");
								}	
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();

					}
				});
				
			}
			
			
			// The map container takes full screen width and a third of its height, e.g. 1080 by
			// 1920 pixels gives 1080 by 640.
			int nWidth = getResources().getDisplayMetrics().widthPixels;
			int nHeight = getResources().getDisplayMetrics().heightPixels;
			RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(
							nWidth, nHeight / 3 ); 

			findViewById(R.id.event_list_buttons1).setLayoutParams(layoutParams);
	        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
	                .findFragmentById(R.id.map);
	        // onMapReady runs after onCreate, so its admin check sees the isAdmin set from the
	        // intent's JSON.
	        mapFrag.getMapAsync(this);

			
		}
	}

	/**
	 * Redraws the detail rows and request button from json and rebinds both buttons; cases 43 and
	 * 67 call it again after changing json.
	 */
	void setupDetail(){
		/* Check and populate member information*/
		if(json.optInt("member_status") == 2) isAdmin = true;
		else isAdmin=false;

		
		
		// Optional rows show only when non-empty; optString gives an empty string for a missing
		// key, which hides the row.
		AQuery aq=new AQuery(this);
		String s2=json.optString("name");
		if(s2.length() > 0){
			aq.id(R.id.id_venue_name).text(s2);
			findViewById(R.id.id_venue_name).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.id_venue_name).setVisibility(View.GONE);
		
		s2 = json.optString("venue_desc");
		if(s2.length() > 0){
			aq.id(R.id.id_venue_desc).text(s2);
			findViewById(R.id.id_venue_desc).setVisibility(View.VISIBLE);
		}else
			findViewById(R.id.id_venue_desc).setVisibility(View.GONE);
		
		s2 = json.optString("locality");
		if(s2.length()>0){
			aq.id(R.id.id_locality).text(s2);
			findViewById(R.id.id_locality).setVisibility(View.VISIBLE);
		}else
			findViewById(R.id.id_locality).setVisibility(View.GONE);
		s2 = json.optString("city");
		if(s2.length()>0){
			aq.id(R.id.id_city).text(s2);
			findViewById(R.id.id_city).setVisibility(View.VISIBLE);
		}
		else
			findViewById(R.id.id_city).setVisibility(View.GONE);
		// Venue type, position and public status rows always show, even when empty.
		aq.id(R.id.id_venue_type).text(json.optString("venue_type"));
		findViewById(R.id.id_venue_type).setVisibility(View.VISIBLE);
		// %6.03f gives three decimals padded to six characters, e.g. 12.34567 shows as 12.346 and
		// 1.5 as " 1.500"; a missing key gives NaN.
		s2 = String.format("lat:%6.03f, lng:%6.03f", json.optDouble("lat"),
				json.optDouble("lng"));
		aq.id(R.id.id_latlng).text(s2);
		findViewById(R.id.id_latlng).setVisibility(View.VISIBLE);
		aq.id(R.id.id_member_info).text(json.optString("public_status"));
		findViewById(R.id.id_member_info).setVisibility(View.VISIBLE);
		
		Button venue_button = (Button)findViewById(R.id.id_request);
		// Labels: 4 MEMBER, 3 BLOCKED, 2 ADMIN, 1 a pending request, 0 none; only status 0
		// installs a click listener.
		int member_status = json.optInt("member_status");
		if(member_status == 4){
			venue_button.setText("MEMBER");
			venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
		}else if(member_status == 3){
			venue_button.setText("BLOCKED");
			venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
		}else if(member_status == 2){
			venue_button.setText("ADMIN");
			venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
		}else if(member_status == 1){
			// A positive administered value selects member wording, otherwise admin wording; the
			// listener and activity_handleMessage use the same rule.
			if(json.optInt("administered") > 0){
				venue_button.setText("CANCEL MEMBER REQUEST");
			}else
				venue_button.setText("CANCEL ADMIN REQUEST");
			
			venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
		}else if(member_status == 0){
			if(json.optBoolean("isbookmark") == true){
				if(json.optInt("administered") > 0){
					venue_button.setText("MEMBER REQUEST");
				}else
					venue_button.setText("ADMIN REQUEST");
			}else{
				// Without a bookmark the button only prompts: to mark the venue if signed in, to
				// sign in otherwise.
				if(userid.length() > 0)
					venue_button.setText("PLEASE MARK VENUE");
				else
					venue_button.setText("PLEASE SIGN-IN");
			}
			venue_button.setBackgroundResource(R.drawable.button_bg_transparent);
			
			// The tag is the json object itself, so after activity_handleMessage writes a new
			// member_status into it, later clicks take the status 1 branch.
			venue_button.setTag(json);
			venue_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty userid blocks every request.
					if(userid.length() > 0){
						try{
							JSONObject json=(JSONObject)v.getTag();
							Log.d("status", json.toString());
							if(json.getInt("member_status") == 0){
								// Throws if administered is missing, so no request is sent for
								// such a venue.
								json.getInt("administered");
								v.setBackgroundColor(Color.rgb(0,255,0));
								// A false return is reported as busy; the green background set
								// just before stays.
								if(!chkserver.do_server_action(36, v,null))
									showMsg("process busy!");
								else{
									if(json.getInt("administered") > 0)
										showMsg("Request to be member");
									else
										showMsg("Request to be administrator");
								}
							}else if(json.getInt("member_status") == 1){
								/*Request pending Cancelation*/
								v.setBackgroundColor(Color.rgb(0,255,0));
								// Action 37 is sent for a pending request and shown as a cancel;
								// activity_handleMessage handles 36 and 37 together.
								if(!chkserver.do_server_action(37, v,null))
									showMsg("process busy!");
								else{
									if(json.getInt("administered") > 0)
										showMsg("Cancel Request to be member");
									else
										showMsg("Cancel Request to be administrator");
								}
								
							}else if(json.getInt("member_status") == 2){
								
								showMsg("Already administered");
							}else if(json.getInt("member_status") == 4){	
								showMsg("Already member!");
							}else
								showMsg("Blocked!");
						}catch(JSONException e){
							
						}
					}else{
						showMsg("Not Allowed");
					}
				}
			});	
		}
		
		
		// Rebound on each redraw; the dialog prefills from the field json rather than this tag.
		findViewById(R.id.id_venue_edit).setTag(json);
		findViewById(R.id.id_venue_edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject tag=(JSONObject)v.getTag();
				// isAdmin is read at click time, so a redraw by setupDetail that changes it takes
				// effect at once.
				if(isAdmin == false){
					showMsg("Not Allowed!");	
					
				}else{
					android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(VenueDetailActivity.this);
					LayoutInflater inflater;
					
					inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);		
					venue_edit_view = inflater.inflate(R.layout.venue_edit_view, null);
					AQuery aq=new AQuery(venue_edit_view);
					aq.id(R.id.id_venue_name).text(json.optString("name"));
					aq.id(R.id.id_venue_desc).text(json.optString("venue_desc"));
					aq.id(R.id.id_venue_locality).text(json.optString("locality"));
					aq.id(R.id.id_venue_city).text(json.optString("city"));
					aq.id(R.id.id_venue_lat).text(json.optString("lat"));
					aq.id(R.id.id_venue_lng).text(json.optString("lng"));
					// The map tap that set loc_changed also set mCurrentLocation, so its position
					// overrides the stored one here.
					if(loc_changed == true){
						aq.id(R.id.id_venue_lat).text(String.valueOf(mCurrentLocation.getLatitude()));
						aq.id(R.id.id_venue_lng).text(String.valueOf(mCurrentLocation.getLongitude()));						
					}
					/*set venue_type*/
					String s3=json.optString("venue_type");
					// Preselects the stored type by matching its text among the adapter's items.
					Spinner spinner=(Spinner)venue_edit_view.findViewById(R.id.venue_type);
					if(spinner != null){
						ArrayAdapter myAdap = (ArrayAdapter) spinner.getAdapter(); //cast to an ArrayAdapter
						int spinnerPosition = myAdap.getPosition(s3);
						spinner.setSelection(spinnerPosition);						
					}
					
					
					alert.setView(venue_edit_view);
					alert.setTitle("Edit Venue")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// A fresh object leaves json unchanged until case 43; venueid comes
							// from json so the update targets the shown venue.
							JSONObject json1 = new JSONObject();			
							try{
								
								Spinner spinner = (Spinner)venue_edit_view.findViewById(R.id.venue_type);
								if(spinner != null)
									json1.put("venue_type",spinner.getSelectedItem().toString());
								else
									json1.put("venue_type","Others");
	
								json1.put("venueid", json.optString("venueid"));
								json1.put("name", ((EditText)venue_edit_view.findViewById(R.id.id_venue_name)).getText().toString());
								json1.put("venue_desc",((EditText)venue_edit_view.findViewById(R.id.id_venue_desc)).getText().toString());
								json1.put("locality", ((EditText)venue_edit_view.findViewById(R.id.id_venue_locality)).getText().toString());
								json1.put("city",((EditText)venue_edit_view.findViewById(R.id.id_venue_city)).getText().toString());
								json1.put("lat", ((EditText)venue_edit_view.findViewById(R.id.id_venue_lat)).getText().toString());
								json1.put("lng", ((EditText)venue_edit_view.findViewById(R.id.id_venue_lng)).getText().toString());
								json1.put("venue_status", "ACTIVE");
								chkserver.update_venue_profile(json1);
								
							}
							catch(JSONException e){}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
		});
	}
	/**
	 * Yes copies the contact text from lview into lview's tagged JSON and sends action 36 with the
	 * request button; No does nothing.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	try{
					EditText venue_contact=(EditText)lview.findViewById(R.id.venue_contact);
					((JSONObject)lview.getTag()).put("venue_contact",venue_contact.getText().toString());
					Button venue_button = (Button)findViewById(R.id.id_request);
					venue_button.setBackgroundColor(Color.rgb(0,255,0));
					if(!chkserver.do_server_action(36, venue_button,null))
						showMsg("process busy!");
					else
						showMsg("Request to be administrator");
				}
				catch(JSONException e){

				}
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
		
	
	/**
	 * Handles chkserver replies by code: 36 and 37 redraw the request button, 43 copies the edit
	 * dialog into json and redraws details and map, 67 completes an add-venue save. An exception
	 * in any case is caught by the outer catch and ends that case.
	 */
	@Override
	protected void activity_handleMessage(Message msg) {
		int cmd=msg.what;
			try{
				switch(cmd){		
				
				case 36:
				case 37:
					try{
						// This local json is the reply payload and shadows the field; only the put
						// on this.json changes the state the button's tag shares.
						JSONObject json=(JSONObject)msg.obj;
						// getInt throws if the reply has no member_status, leaving the button and
						// json unchanged.
						int member_status= json.getInt("member_status");
						this.json.put("member_status",member_status);
						Button venue_button = (Button)findViewById(R.id.id_request);
						if(member_status == 1){
							venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
							json.put("member_status", member_status);
							if(json.getInt("administered")>0){
								venue_button.setText("MEMBER CANCEL REQUEST");
							}else
								venue_button.setText("ADMIN CANCEL REQUEST");
						}else if(member_status == 0){
							venue_button.setBackgroundResource(R.drawable.button_bg_transparent);
							json.put("member_status", member_status);
							if(json.getInt("administered")>0)
								venue_button.setText("MEMBER REQUEST");
							else
								venue_button.setText("ADMIN REQUEST");
						}else if(member_status == 2){
							json.put("member_status", member_status);
							venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
							venue_button.setText("ADMINISTERED");
						}else if(member_status == 4){
							json.put("member_status", member_status);
							venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
							venue_button.setText("MEMBER");
							
						}else{
							json.put("member_status", member_status);
							venue_button.setBackgroundResource(R.drawable.button_bg_highlight);
							venue_button.setText("BLOCKED");
						}
						
					
					}
					catch(JSONException e){

					}
					break;
				case 43:
					// Parsed with Float.valueOf from the last edit dialog, so a blank or
					// non-numeric field throws and the case ends before json changes.
					double dLat=Float.valueOf(((EditText)venue_edit_view.findViewById(R.id.id_venue_lat)).getText().toString());
					double dLng=Float.valueOf(((EditText)venue_edit_view.findViewById(R.id.id_venue_lng)).getText().toString());
					
					json.put("name", ((EditText)venue_edit_view.findViewById(R.id.id_venue_name)).getText().toString());	
					json.put("city", ((EditText)venue_edit_view.findViewById(R.id.id_venue_city)).getText().toString());
					json.put("locality", ((EditText)venue_edit_view.findViewById(R.id.id_venue_locality)).getText().toString());
					json.put("lat", dLat);
					json.put("lng", dLng);
					String s2 = ((EditText)venue_edit_view.findViewById(R.id.id_venue_desc)).getText().toString();
					json.put("venue_desc", s2);
					// setupDetail redraws from the updated json before the map moves.
					setupDetail();

					// Clearing leaves only the venue's new marker, and the camera moves to it at
					// zoom 15.
					mGoogleMap.clear();
	                MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(dLat,dLng)).title("");
	                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
	                mGoogleMap.addMarker(markerOptions);
				        // Place the map in venue location
					 CameraPosition cameraPosition = new CameraPosition.Builder()
				        .target(new LatLng(json.optDouble("lat"), json.optDouble("lng"))).zoom(15).build();
					 mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					break;	

					
				case 67:
					// obj is the save reply; only its venueid is copied, and json keeps what the
					// Add dialog entered.
					JSONObject obj = (JSONObject)msg.obj;

					Log.d("save_venue", "called");

	                ((Button)findViewById(R.id.id_request)).setEnabled(true);
	                ((Button)findViewById(R.id.id_venue_edit)).setText("Edit");
	                json.put("venueid", obj.optString("venueid"));
	                // Records the creator as bookmarked admin, so setupDetail shows ADMIN and sets
	                // isAdmin.
	                json.put("member_status", 2);
	                json.put("administered", 1);
	                json.put("isbookmark", true);

	                Log.d("save_venue", "called1");					
					setupDetail();
					Log.d("save_venue", "called2");
					// With finish_on_done the reply JSON goes back to the caller in the json extra
					// and the activity closes.
					if(finish_on_done == true){
						Intent i=getIntent();
						i.putExtra("json", obj.toString());
						setResult(RESULT_OK, i);
						finish();
					}
					break;
				}
      }catch(Exception e){}

	}

	
	/**
	 * Null until onMapReady runs; onLocationChanged checks for that.
	 */
	GoogleMap mGoogleMap;
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap=googleMap;
		Log.d("map","ready");

        //Check if Android M or higher
        boolean canGetLocation = true;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        
       // From API level 23 fine location must be granted at run time; below that the layer is
       // always enabled.
       if (currentapiVersion >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) 
                    != PackageManager.PERMISSION_GRANTED) {
            		canGetLocation = false;
            }
        } 
        if(canGetLocation)
        	mGoogleMap.setMyLocationEnabled(true);
        
   	 	mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
   	 	mGoogleMap.getUiSettings().setCompassEnabled(true);
		// An existing venue centres on its stored position; a new one on the current fix, or, with
		// none yet, later in onLocationChanged.
		if(json != null && new_venue == false){
	        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(json.optDouble("lat"),json.optDouble("lng"))).title("");
	        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
	        mGoogleMap.addMarker(markerOptions);
			 CameraPosition cameraPosition = new CameraPosition.Builder()
		        .target(new LatLng(json.optDouble("lat"), json.optDouble("lng"))).zoom(15).build();
			 mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}else if(new_venue == true && mCurrentLocation != null){
			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude())).title("");
	        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
	        mGoogleMap.addMarker(markerOptions);
			 CameraPosition cameraPosition = new CameraPosition.Builder()
		        .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude())).bearing(mCurrentLocation.getBearing()).zoom(15).build();
			 mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));			
		}
        
        // isAdmin is read once here, so the tap listener exists only if the user was admin when
        // the map became ready.
        if(isAdmin == true){
	        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

	            @Override
	            public void onMapClick(LatLng arg0) {
			        // Without a fix, a Location with an empty provider name is created to hold the
			        // tapped point.
			        if(mCurrentLocation == null)
			        	mCurrentLocation = new Location("");
			        mCurrentLocation.setLongitude(arg0.longitude);
			        mCurrentLocation.setLatitude(arg0.latitude);
		        			
					// Clearing leaves only the tapped marker; loc_changed makes the edit dialog
					// offer this position.
					mGoogleMap.clear();
					MarkerOptions markerOptions=new MarkerOptions();
					markerOptions.position(new LatLng(arg0.latitude, arg0.longitude));
					mGoogleMap.addMarker(markerOptions);		
					loc_changed = true;
	            }
	        });        	
        }
	}

	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) 
	    { 
	        // A first back press, not an auto-repeat, returns RESULT_OK with the launching intent
	        // and finishes instead of the default handling.
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
	        { 
	           /*
	        	 * if back button PRESSED, setResult to RESULT_OK.
	        	 */
	        	Intent i=getIntent();
				setResult(RESULT_OK, i);
				finish();
	        	return true; 
	        } 
	        return super.onKeyDown(keyCode, event); 
	    } 	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// Home finishes with RESULT_OK only when home_finish is set; otherwise the default
			// handling runs.
			if (id == android.R.id.home) {
				if(home_finish == true){
					Intent i=getIntent();
					setResult(RESULT_OK, i);
					finish();
					return true;					
				}
			}
			return super.onOptionsItemSelected(item);
		}
		/*
		 * handle position changed
		 */
		@Override
		public void onLocationChanged(Location location) {
			// Stores the fix even when null; a non-null fix stops further updates, so only the
			// first one moves the map.
			mCurrentLocation = location;
			if (location != null) {
				Log.e("detail", "position: " + location.getLatitude() + ", "
						+ location.getLongitude() + " accuracy: "
						+ location.getAccuracy());

	            stopLocationUpdates();
	            // If the map is not ready yet, onMapReady later uses this stored fix instead.
	            if(new_venue == true && mCurrentLocation != null && mGoogleMap != null){
	    			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude())).title("");
	    	        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE));
	    	        mGoogleMap.addMarker(markerOptions);
	    			 CameraPosition cameraPosition = new CameraPosition.Builder()
	    		        .target(new LatLng(mCurrentLocation.getLatitude(),mCurrentLocation.getLongitude())).bearing(mCurrentLocation.getBearing()).zoom(15).build();
	    			 mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));            	
	            }
			}
		}

}
