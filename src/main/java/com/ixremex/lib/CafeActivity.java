/*
 * Shows one venue's profile. onCreate builds a CafeProfile helper around the content view and
 * mUpdateHandler, so the helper, the GL renderer and the image loaders all report back as Message
 * codes that activity_handleMessage dispatches. Most handlers feed the static
 * CafeProfile.mRenderer: they add BitmapTexture entries to its bitmap_list or set its text fields
 * while holding its _mutex. Changing a venue image runs through the options menu,
 * venue_image_option, the camera or gallery, onActivityResult, LoadImageUriTask, message 912,
 * CropResizeActivity and back to onActivityResult, which caches and uploads the cropped file.
 * activate_ads picks a banner provider for the bottom container when the activity is created.
 */
package com.ixremex.lib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.androidquery.AQuery;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.LoadImageFileTask;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.coreActivity;
import com.startapp.android.publish.ads.banner.Banner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CafeActivity extends coreActivity  implements OnMapReadyCallback {
	/**
	 * Request codes for the three image-picking activities; the other results arrive under the
	 * literal codes 150, 160 and 1000, which come from the message handlers that launch those
	 * activities.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_PICK_CAMERA = 2;
	private static final int REQUEST_PICK_CROP_IMAGE = 3;
	/**
	 * Set by createImageFile just before the camera starts. It is written in onSaveInstanceState
	 * and read back in onCreate, because the activity can be recreated while the camera app is
	 * open; the REQUEST_PICK_CAMERA result opens this path.
	 */
	String mCurrentPhotoPath;
	GoogleMap mGoogleMap;
	/**
	 * Created only in onCreate when the intent has extras. onPause, onResume and most message
	 * handlers use it directly, so they rely on the activity being started with extras.
	 */
	private CafeProfile cafeprofile = null;
	private String userid = "";
	private String venueid = "";
	/**
	 * Holds the view being edited, and its meaning depends on who set it. Message 300 stores the
	 * inflated edit dialog, whose tag is the menu item view; messages 302 and 303 store the item
	 * view itself, whose tag is its JSON, which the 160 and 150 results then update.
	 */
	private View lview = null;
	public View adcolony_view = null;
	private String nearby_svr = "https://www.venue-server.example/";
	private boolean login_ok = false;
	/**
	 * Set from the profile JSON in message 6/100 and passed on to CreateMenuActivity by message
	 * 347.
	 */
	public float service_charge_rate = 0.0f;
	public float govt_tax_rate = 0.0f;
	public String currency = "RM";
	public boolean no_decimal_pre = false;
	/**
	 * The four menu items are captured in onPrepareOptionsMenu and stay null until then, which is
	 * why message 6/100 checks profile_image_item before it toggles them.
	 */
	private MenuItem profile_image_item = null;
	private MenuItem background_image_item = null;
	private MenuItem signage_config_item = null;
	private MenuItem doc_status_item = null;
	/**
	 * Chooses what the crop flow updates: false means the background image, true means the profile
	 * image. onOptionsItemSelected sets it before calling venue_image_option.
	 */
	private boolean profile_image_mode = false;
	/**
	 * Set to true only when the profile reports member_status 2. It gates signage config and both
	 * image options.
	 */
	private boolean isAdmin = false;
	Vibrator vb = null;
	/**
	 * Remembered in message 100 before VenueDetailActivity starts; the 1000 result updates only
	 * when it is non-null.
	 */
	protected View venue_detail = null;
	private GPUImageView mGPUImageView;

	/**
	 * Handles both dialog buttons, but only the positive one acts. It copies the edited fields
	 * into the item JSON under *_temp keys and asks the helper to run server action 47 on the item
	 * view. An empty name sends nothing.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// lview's tag is the menu item view (set in message 300), and that view's tag is
				// the item JSON.
				View item_view = (View) lview.getTag();
				JSONObject obj = (JSONObject) item_view.getTag();
				EditText menu_name = (EditText) lview.findViewById(R.id.menu_name);
				if (menu_name.getText().toString().length() > 0) {
					try {
						obj.put("menu_name_temp", menu_name.getText().toString());
						obj.put("share", 1);
						obj.put("menu_desc_temp", ((EditText) lview.findViewById(R.id.menu_desc_id)).getText().toString());
						obj.put("sub_category_temp", ((EditText) lview.findViewById(R.id.sub_category)).getText().toString());
						// Double.valueOf throws on an empty or non-numeric price. The catch below
						// swallows it, so the keys already put stay in the JSON but action 47 is
						// not requested. For example, with price "abc" the name, share, desc and
						// sub_category are stored and nothing is sent.
						obj.put("price_unit_temp", Double.valueOf(((EditText) lview.findViewById(R.id.price_unit)).getText().toString()));
						RadioGroup group = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
						// Any selection other than the food button, including none, is saved as
						// DRINK.
						if (group.getCheckedRadioButtonId() == R.id.food_id) {
							obj.put("menu_type_temp", "FOOD");
						} else {
							obj.put("menu_type_temp", "DRINK");
						}
						// A false return means the helper would not start the action, so the user
						// sees "process busy!" instead of "Wait...".
						if (cafeprofile.do_server_action(47, item_view, null) == false) {
							cafeprofile.showMsg("process busy!");
						} else {
							cafeprofile.showMsg("Wait...");
						}
					} catch (JSONException | NumberFormatException e) {
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output path so a capture that finishes after recreation can still be
		// found.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}
		setContentView(R.layout.venue_activity);
		vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if(getSupportActionBar()!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setSubtitle("Venue Profile");
		Bundle extras = getIntent().getExtras();

		// Everything that sets up the profile depends on extras. Without them cafeprofile stays
		// null.
		if(extras!=null){
			extras.getBoolean("ads_enabled",true);
			activate_ads();
			userid = extras.getString("userid");
			venueid = extras.getString("venueid");
			if(venueid ==null){
				Log.d("SC","venueid=null");
			}else{
				Log.d("SC",venueid);
			}
			// Replaces the default server address with the one stored by the database helper
			// before the profile helper is built.
			nearby_svr = BravivexApplication.getHelper(this).get_main_svr();
			// Passing mUpdateHandler routes the helper's callbacks back into
			// activity_handleMessage.
			cafeprofile = new CafeProfile(this, findViewById(android.R.id.content),userid,nearby_svr,mUpdateHandler);
			cafeprofile.edit_enabled = extras.getBoolean("edit_enabled",false);
			cafeprofile.savedInstanceState = savedInstanceState;
			cafeprofile.venue_id = venueid;
			Log.d("init","texture1");
			// The preference key that holds the user id is itself stored under "user_id_section".
			// For example, if that value is "user_id_1", userid is read from key "user_id_1". This
			// replaces the userid taken from the extras.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final String user_id_section = prefs.getString("user_id_section", "user_id_1");
			userid = prefs.getString(user_id_section, "");
			login_ok = prefs.getBoolean("LOGIN_OK", false);
			// login_ok ends up true only when the LOGIN_OK flag is set and a non-empty user id is
			// stored; otherwise userid is cleared.
			if(!login_ok){
				userid = "";
			}
			if(userid.length()==0){
				login_ok = false;
			}
			cafeprofile.login_ok = login_ok;
			cafeprofile.country_code = prefs.getString("countrycode", "MY");
			// Called after edit mode, venue id, login state and country code are all set on the
			// helper.
			cafeprofile.firstLoad();
			Log.d("init","texture2");
		}

	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}
	/**
	 * Sends the cropped image file to UploadService with server function 132, this venue and user,
	 * and an image_type chosen by profile_image_mode. The upload runs in the service, so the
	 * activity does not wait for it.
	 */
	private void saveImage(final String filename) {
		cafeprofile.showMsg("Saving...");
		String query = "function_id=132&venueid="+this.venueid+"&userid="+this.userid;
		if(profile_image_mode==false){//background image
			query += query + "&image_type=venue_backgnd";
		}else{
			query += query + "&image_type=venue_profile";
		}

		final Intent intent = new Intent(this, UploadService.class);
		intent.putExtra("querystr", query);
		intent.putExtra("svr_url", "apps/sc_functions.php?");
		intent.putExtra("delete",false);
		intent.putExtra("title","Venue background image");
		intent.putExtra("filename",filename);
		Log.d("d","saving...3.1");
		startService(intent);
	}
	private void handleImage(final Uri selectedImage) {

		// Decodes and resizes on a background thread. The result comes back as message 912, which
		// saves it and opens the cropper.
		new LoadImageUriTask(selectedImage,mUpdateHandler).execute();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Forwards the lifecycle to the GL surface so its render thread pauses and resumes with
		// the activity.
		if(cafeprofile.mGLView!=null) {
			cafeprofile.mGLView.onPause();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("init","resume");
		if(cafeprofile.mGLView!=null) {
			Log.d("init","resume1");
			cafeprofile.mGLView.onResume();
			if(cafeprofile.mGLView.mRenderer!=null) {
				Log.d("init","resume2");
				// Points the renderer's messages back at this activity's handler each time the
				// activity resumes.
				cafeprofile.mRenderer.mMsgHandler = mUpdateHandler;
			}
		}
	}
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
								 final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_PICK_CAMERA: {
				if (resultCode == RESULT_OK) {
					// The camera wrote the full-size photo to the file made by createImageFile, so
					// the path saved earlier is used instead of the returned intent.
					File file = new File(mCurrentPhotoPath);
					Uri uri = Uri.fromFile(file);
					handleImage(uri);
				}
				break;
			}
			case REQUEST_PICK_IMAGE: {
				if (resultCode == RESULT_OK) {
					// The gallery returns the chosen image as a content URI in the result data.
					Uri uri = data.getData();
					handleImage(uri);
				}
				break;
			}
			case REQUEST_PICK_CROP_IMAGE: {
				if (resultCode == RESULT_OK) {
					// The cropper's output is read from event_backgnd_crop.png in the external
					// path and copied to a cache file named by the current time in milliseconds,
					// such as cache/<millis>.png, so each upload has its own file name.
					final String name = System.currentTimeMillis() + ".png";
					String cache_filename = "cache/" + name;
					try {
						File ext_filesDir = BravivexApplication.get_external_path();
						File cached_file = new File(ext_filesDir,cache_filename);
						File src = new File(ext_filesDir,"event_backgnd_crop.png");
						try {
							// Only a successful copy is uploaded; the database link below is still
							// written if the copy fails.
							copy(src,cached_file);
							saveImage(cached_file.getAbsolutePath());
						} catch (IOException n_e) {
						}

						try {
							// The link is keyed by venue id plus "_backgnd" or "_profile";
							// messages 911 and 914 look up these keys to prefer the cached file
							// over a download.
							if(profile_image_mode==false) {
								DatabaseHandler db = BravivexApplication.getHelper(this);
								db.save_link(venueid + "_backgnd", cache_filename, cached_file.getAbsolutePath());
							}else{
								DatabaseHandler db = BravivexApplication.getHelper(this);
								db.save_link(venueid + "_profile", cache_filename, cached_file.getAbsolutePath());
							}
						} catch (Exception ec) {
							ec.printStackTrace();
						}

					}catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			}
			// The venue picked in GetMenu (opened by message 303) is written into the tagged JSON
			// of lview and sent to the helper.
			case 150:
				try {
					if (resultCode == RESULT_OK) {
						if (data != null) {
							String id = data.getStringExtra("venueid");
							JSONObject obj = (JSONObject) lview.getTag();
							obj.put("venueid", id);
							cafeprofile.update_by_venue(lview);
						}
					}
				}catch(JSONException e){
				}
				break;
			// The menu id picked in GetMenu (opened by message 302) is written into lview's JSON
			// before update_menu.
			case 160:
				try {
					if (resultCode == RESULT_OK) {
						if (data != null) {
							String menu_id = data.getStringExtra("menuid");
							JSONObject obj = (JSONObject) lview.getTag();
							obj.put("menuid", menu_id);
							cafeprofile.update_menu(lview);
						}
					}
				}catch(JSONException e){
				}
				break;
			// VenueDetailActivity returns the edited venue JSON. It is re-posted as message 6/arg1
			// 100, so the same path that handles server profile data refreshes the textures and
			// fields.
			case 1000:
				if (resultCode == RESULT_OK) {
					if( this.venue_detail!=null) {
						try {
							JSONObject obj_g = new JSONObject(data.getStringExtra("json"));
							Log.d("ret", obj_g.optString("name"));
							this.venue_detail.setTag(obj_g);
							// venue profile message, success
							Message msg = new Message();
							msg.what = 6;
							msg.arg1 = 100;
							msg.obj = obj_g;
							mUpdateHandler.sendMessage(msg);
						}catch(JSONException e){

						}
					}
				}

				break;

		}
	}

	/**
	 * Copies src to dst in 1 KB chunks and overwrites dst. The nested finally blocks close both
	 * streams even when a read or write throws, and the IOException still reaches the caller.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * File.createTempFile adds a unique part to the prefix, so each capture gets a new .jpg in the
	 * app's own Pictures directory. The path is recorded for the camera result.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "tempFileName";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}
	/**
	 * Opens driving directions to lat/lng. It tries the Google Maps activity by explicit class
	 * first, then any app that handles the URI, and shows a toast when neither exists.
	 */
	public void NavigateRoute(final double lat, final double lng){

		// Locale.ENGLISH keeps a dot as the decimal separator, so 3.5 formats as 3.500000 and not
		// 3,500000, which would break the daddr value.
		String uri = String
				.format(Locale.ENGLISH,
						"https://maps.google.com/maps?&daddr=%f,%f (%s)",
						lat, lng, "");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(uri));
		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		try
		{
			startActivity(intent);
		}
		catch(ActivityNotFoundException ex)
		{
			try
			{
				Intent unrestrictedIntent = new Intent(
						android.content.Intent.ACTION_VIEW,
						Uri.parse(uri));
				startActivity(unrestrictedIntent);
			}
			catch(ActivityNotFoundException innerEx)
			{
				Toast.makeText(this, "Please install a maps application", Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Triggered by message 101. It turns on the my-location layer only when fine location is
	 * granted; before Android M the permission is granted at install time, so it is assumed. It
	 * then marks the venue and zooms to level 15 on it.
	 */
	@Override
	public void onMapReady(GoogleMap gmap){
		this.mGoogleMap = gmap;
		Log.d("map","ready");
		boolean permission_location_granted =false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				permission_location_granted = true;
			}
		}else{
			permission_location_granted = true;
		}
		if(permission_location_granted)
			this.mGoogleMap.setMyLocationEnabled(true);
		this.mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
		this.mGoogleMap.getUiSettings().setCompassEnabled(true);
		// The venue coordinates come from the title view's JSON tag; optDouble gives NaN for a
		// missing lat or lng.
		JSONObject obj = (JSONObject)cafeprofile.TitleView.getTag();
		MarkerOptions markerOpt = new MarkerOptions().position(
				new LatLng(obj.optDouble("lat"), obj.optDouble("lng"))).title("");
		markerOpt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
		mGoogleMap.addMarker(markerOpt);

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(obj.optDouble("lat"), obj.optDouble("lng"))).zoom(15).build();

		mGoogleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
	}
	/**
	 * Central dispatcher for messages from the profile helper, the renderer, image loaders and
	 * this activity. The catches at the end mean a missing field or null object in one message is
	 * logged, and the handler stops processing that message without crashing.
	 */
	@Override
	protected void activity_handleMessage(Message msg) {
		try {
			Log.i("act:", String.valueOf(msg.what) + " arg1:" + msg.arg1 + " arg2:" + msg.arg2);
			switch (msg.what) {
				case 6:
					switch (msg.arg1) {
						case 100:
						{
							// arg1 100 carries the venue profile JSON, either from the server or
							// re-posted from the 1000 result.
							JSONObject fobj = (JSONObject) msg.obj;//json object received from server
							// Kept on the helper so the signage config and venue members screens
							// can receive it as JSON.
							cafeprofile.profile_json = fobj;
							Log.d("vprofile","bfollow:3.1");
							if(fobj.has("doc_stat_enabled")){
								Log.d("doc_stat_enabled",fobj.optString("doc_stat_enabled"));
								if(doc_status_item!=null) doc_status_item.setVisible(fobj.optInt("doc_stat_enabled")==1);
							}
							if(fobj.has("queue_sys_enabled")){
								fobj.optInt("queue_sys_enabled");
							}
							// The string "null" means no background URL was given. In that case
							// the older backgnd field is used unless it is empty or the
							// "post_ID=0" placeholder. Both loads report back as message 911 with
							// the bitmap.
							if(fobj.has("backgnd_url")) {
								String backgnd_url = fobj.optString("backgnd_url");
								Log.d("backgnd_1",backgnd_url);
								if(backgnd_url.equals("null")){
									if(fobj.has("backgnd")) {
										String backgnd = fobj.optString("backgnd");
										Log.d("backgnd_2",backgnd);
										if(!backgnd.equals("post_ID=0")&&backgnd.length()>0)
										new LoadImageFileTask(this,true,venueid + "_backgnd", mUpdateHandler, fobj.optString("backgnd"),
												CafeProfile.mRenderer.mScreenWidth, CafeProfile.mRenderer.mScreenHeight, 1.0f, 911, null).execute();
									}
								}else{
									if(backgnd_url.length()>0) {
										Log.d("backgnd_3",backgnd_url);
										new LoadImageFileTask(this,true, venueid + "_backgnd", mUpdateHandler, fobj.optString("backgnd_url"),
												CafeProfile.mRenderer.mScreenWidth, CafeProfile.mRenderer.mScreenHeight, 1.0f, 911, null).execute();
									}
								}
							}
							if(fobj.has("url_link")) {
								String url_link = fobj.optString("url_link");
								Log.d("img","venue profile:" + url_link);
								if(url_link.length()>0) {
									// A non-empty profile image URL is downloaded and delivered as
									// message 914.
									new LoadImageFileTask(this,true, venueid + "_profile", mUpdateHandler, fobj.optString("url_link"),
											CafeProfile.mRenderer.mScreenWidth, CafeProfile.mRenderer.mScreenHeight, 1.0f, 914, null).execute();
								}
							}
							// Pricing fields change only when service_charge_rate is present.
							// no_decimal_pre becomes true only for the exact string "1".
							if(fobj.has("service_charge_rate")) {
								this.service_charge_rate = (float)fobj.optDouble("service_charge_rate");
								this.govt_tax_rate = (float)fobj.optDouble("govt_tax_rate");
								this.currency = fobj.optString("currency");
								String decimal_pre = fobj.optString("no_decimal_pre");
								if(decimal_pre.equals("1")){
									no_decimal_pre = true;
								}else{
									no_decimal_pre = false;
								}
							}

							// member_status 2 enables the three admin items and sets isAdmin; any
							// other status disables the items but leaves isAdmin as it was.
							if(this.profile_image_item!=null) {
								int member_status = fobj.optInt("member_status");
								if (member_status == 2) {
									//admin
									this.profile_image_item.setEnabled(true);
									this.background_image_item.setEnabled(true);
									this.signage_config_item.setEnabled(true);
									this.isAdmin = true;
								}else{
									this.profile_image_item.setEnabled(false);
									this.background_image_item.setEnabled(false);
									this.signage_config_item.setEnabled(false);
								}
							}
							if(no_decimal_pre){
								Log.d("prof","no_decimal_pre=true");
							}else{
								Log.d("prof","no_decimal_pre=false");
							}

							// The render thread reads these fields, so they are set under the
							// renderer mutex and unlocked in finally.
							CafeProfile.mRenderer._mutex.lock();
							try {
							CafeProfile.mRenderer.future_event = fobj.optInt("future_event");//rendering
							CafeProfile.mRenderer.ongoing_event = fobj.optInt("ongoing_event");//rendering
							CafeProfile.mRenderer.venue_type_id = fobj.optInt("venue_type_id");
							CafeProfile.mRenderer.venue_name = fobj.optString("name");
							String vlocality = fobj.optString("locality");
							String locality = "";
							// The location line joins locality, city and distance. For example,
							// locality "A", city "B" and distance 2.5 give "A, B, 2.50 km"; with
							// no locality it is "B, 2.50 km".
							if(vlocality.length()>0&&fobj.optString("city").length()>0){
								locality = vlocality + ", " + fobj.optString("city");
							}else{
								locality = fobj.optString("city");
							}
							// "%6.02f" pads to six characters and trim removes the padding, so 2.5
							// becomes "2.50 km". getDouble throws when distance is missing, which
							// skips the rest of this case, including the name texture below.
							String distance =  String.format("%6.02f km", fobj.getDouble("distance")).trim();
							String venue_desc = fobj.optString("venue_desc");

							if(locality.length()>0){
								locality = locality + ", " + distance;
							}else{
								locality = distance;
							}
							CafeProfile.mRenderer.venue_desc = venue_desc;//rendering
							CafeProfile.mRenderer.locality = locality;//rendering
							} finally {
							CafeProfile.mRenderer._mutex.unlock();
							}
						}
						// falls through: after a profile update the name texture is redrawn
						case 88:
						{
							Log.d("vprofile","bfollow:3.2" + " name:" + CafeProfile.mRenderer.venue_name + " : " + CafeProfile.mRenderer.venue_desc);
							Bitmap bitmap = Bitmap.createBitmap(800, 800,Bitmap.Config.ARGB_4444);
							Canvas canvas = new Canvas(bitmap);
							float maxTextWidth = 0;
							Paint bnamePaint = new Paint();
							bnamePaint.setColor(Color.rgb(255, 255, 255));
							float text_size = 48.0f;
							TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
							tp.setColor(Color.WHITE);
							tp.setTypeface(Typeface.create("Arial",Typeface.BOLD));
							StaticLayout sl = null;
							// Shrinks the name by 0.5 until it wraps into at most 200 pixels of
							// height or the size drops below 6. For example, a name that needs 260
							// pixels at 48 is tried again at 47.5, 47 and so on.
							while(text_size >= 6.0f) {
								tp.setTextSize(text_size);
								tp.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
								sl = new StaticLayout(CafeProfile.mRenderer.venue_name, tp, 800, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
								if (sl.getHeight() <= 200) {
									break;
								}
								text_size -= 0.5f;
							}
							float minTextWidth=800.0f;
							for(int i = 0;i<sl.getLineCount();i++){
								if(sl.getLineWidth(i)>maxTextWidth){
									maxTextWidth = sl.getLineWidth(i);
								}
								if(sl.getLineStart(i)<minTextWidth){
									minTextWidth = sl.getLineStart(i);
								}
							}
							// The next block of text starts where the name layout ends.
							int next_base_line = sl.getHeight();
							canvas.save();
							canvas.translate(0.0f, 0.0f);
							sl.draw(canvas);
							canvas.restore();

							// The description starts 5 points below the name's final size and may
							// use up to 250 pixels of height; it is skipped when empty.
							if(CafeProfile.mRenderer.venue_desc.length()>0) {
								text_size -= 5;
								tp.setTypeface(Typeface.create("Arial",Typeface.ITALIC));
								while(text_size >= 6.0f) {
									tp.setTextSize(text_size);
									tp.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
									sl = new StaticLayout(CafeProfile.mRenderer.venue_desc, tp, 800, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
									if (sl.getHeight() <= 250) {
										break;
									}
									text_size -= 0.5f;
								}
								canvas.save();
								canvas.translate(0.0f, next_base_line);
								sl.draw(canvas);
								canvas.restore();
								next_base_line += sl.getHeight();
								for(int i = 0;i<sl.getLineCount();i++){
									if(sl.getLineWidth(i)>maxTextWidth){
										maxTextWidth = sl.getLineWidth(i);
									}
								}
							}
							// locality line starts 10 points smaller than the previous text
							text_size -= 10.0f;
							// Fits the locality line into at most 250 pixels of height with the
							// same 0.5-point steps.
							while(text_size >= 6.0f) {
								tp.setTextSize(text_size);
								tp.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
								sl = new StaticLayout(CafeProfile.mRenderer.locality, tp, 800, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
								if (sl.getHeight() <= 250) {
									break;
								}
								text_size -= 0.5f;
							}
							for(int i = 0;i<sl.getLineCount();i++){
								if(sl.getLineWidth(i)>maxTextWidth){
									maxTextWidth = sl.getLineWidth(i);
								}
							}
							canvas.save();
							canvas.translate(0.0f, next_base_line);
							sl.draw(canvas);
							canvas.restore();

							// A copy is written to cafe_name.png in the external path; the texture
							// below refers to that file name.
							File sd = BravivexApplication.get_external_path();
							File dest = new File(sd, "cafe_name.png");
							if(dest.exists()){
								dest.delete();
							}
							try {
								FileOutputStream out = new FileOutputStream(dest);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.flush();
								out.close();
								Log.d("save",dest.getAbsolutePath());
							} catch (java.io.IOException e) {
							}
							// s_h limits sampling to the drawn height. For example, with a name
							// 120 high, a description 80 high and a locality 40 high, s_h is 240
							// of the 800 rows.
							CafeProfile.mRenderer._mutex.lock();
							BitmapTexture btexture = new BitmapTexture(null,"");
							btexture.bmp = bitmap;
							btexture.s_x = 0;
							btexture.s_y = 0;

							btexture.s_w = 800;
							btexture.s_h = next_base_line + sl.getHeight();
							btexture.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
							btexture.mode = 5;
							btexture.z_order = 2;
							btexture.visible = true;
							btexture.texture_index = 0;
							btexture.resource_file = false;
							btexture.filename = "cafe_name.png";
							btexture.ServiceID = "venue_name";
							btexture.touch_filtered = false;
							btexture.reinit = false;
							CafeProfile.mRenderer.bitmap_list.add(btexture);
							CafeProfile.mRenderer._mutex.unlock();
							Log.d("vprofile","bfollow:3.10");
						}
						break;
					}
					break;
				case 11: {
					int result = msg.arg1;
					break;
				}
				// arg1 300 is a bookmark result: it updates the bookmark count text and the
				// isbookmark flag in the venue detail JSON.
				case 22:
					if (msg.arg1 == 300) {
						JSONObject obj = (JSONObject) msg.obj;//json object received from server
						Log.d("200",obj.toString());
						if(cafeprofile.FunctionView!=null) {
							Log.d("201",obj.toString());
							AQuery aq;
							aq = new AQuery(cafeprofile.FunctionView);
							aq.id(R.id.id_venue_marker).text(obj.optString("bookmarks"));
							View view = cafeprofile.FunctionView.findViewById(R.id.id_venue_detail);
							JSONObject venue_obj = (JSONObject)view.getTag();
							venue_obj.put("isbookmark",obj.optBoolean("isbookmark"));
						}
					}
					break;
				case 62:
					if (cafeprofile.softnetclass.jarray.length() > 0 && msg.obj != null) {
						cafeprofile.softnetclass.show_user_info(cafeprofile.softnetclass.jarray, (EditText) msg.obj);
					}
					break;
				// Opens the venue detail editor with the tagged JSON; its result arrives as
				// request 1000.
				case 100: {
					venue_detail = (View) msg.obj;
					JSONObject obj = (JSONObject) venue_detail.getTag();
					Intent intent = new Intent(this, VenueDetailActivity.class);
					intent.putExtra("json", obj.toString());
					intent.putExtra("userid", userid);
					startActivityForResult(intent, 1000);
					break;
				}
				case 101:
					((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
					break;
				case 150:
					// arg1 300 is a follow result, and only the follower count text is updated.
					if (msg.arg1 == 300) {
						JSONObject obj = (JSONObject)msg.obj;//json object received from server
						if(cafeprofile.FunctionView!=null){
							AQuery aq;
							aq = new AQuery(cafeprofile.FunctionView);
							aq.id(R.id.id_venue_follower).text(obj.optString("followers"));
						}
					}
					break;
				// Builds the menu edit dialog. The layout is filled from the item JSON, the share
				// box is hidden, and the layout is stored in lview with the item view as its tag
				// so dialogClickListener can find both.
				case 300: {
					View item_view = (View) msg.obj;
					JSONObject obj = (JSONObject) item_view.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("Editing");
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					lview = inflater.inflate(R.layout.menu_edit_layout, null);
					lview.setTag(item_view);
					CheckBox share = (CheckBox) lview.findViewById(R.id.id_share);
					((EditText) lview.findViewById(R.id.menu_name)).setText(obj.optString("name"));
					share.setVisibility(View.GONE);
					EditText menu_desc = (EditText) lview.findViewById(R.id.menu_desc_id);
					if (menu_desc != null) {
						menu_desc.setText(obj.optString("menu_desc"));
					}
					EditText sub_category = (EditText) lview.findViewById(R.id.sub_category);
					if (sub_category != null) {
						sub_category.setText(obj.optString("sub_category"));
					}
					RadioGroup group = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
					// Only a menu_category of exactly "FOOD" selects the food button; anything
					// else selects drink.
					if (obj.optString("menu_category").equals("FOOD")) {
						group.check(R.id.food_id);
					} else {
						group.check(R.id.drink_id);
					}
					((EditText) lview.findViewById(R.id.price_unit)).setText(obj.optString("price_unit"));
					builder.setView(lview);
					builder.setMessage("Edit Menu").setPositiveButton("Yes", dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
					break;
				}
				case 302: {
					// Opens GetMenu to pick a venue item for this venue; the choice returns as
					// request 160.
					lview = (View) msg.obj;
					JSONObject obj = (JSONObject) lview.getTag();
					Intent intent = new Intent(this, GetMenu.class);
					intent.putExtra("name", "");
					intent.putExtra("lat", 0.0);
					intent.putExtra("lng", 0.0);
					intent.putExtra("checkin", true);
					intent.putExtra("moduleid", "");
					intent.putExtra("venueid", obj.optString("venueid"));
					intent.putExtra("subcategory", "VENUEITEM");
					intent.putExtra("userid", userid);
					intent.putExtra("click_done", true);
					intent.putExtra("new_menu", true);
					startActivityForResult(intent, 160);
					break;
				}
				case 303: {
					// Opens GetMenu to pick a venue near the current location; the choice returns
					// as request 150. If there is no location fix yet, getLatitude throws, the
					// outer catch logs it, and nothing opens.
					lview = (View) msg.obj;
					JSONObject obj = (JSONObject) lview.getTag();
					Intent intent = new Intent(this, GetMenu.class);
					intent.putExtra("name", "");
					intent.putExtra("lat", mCurrentLocation.getLatitude());
					intent.putExtra("lng", mCurrentLocation.getLongitude());
					intent.putExtra("checkin", true);
					intent.putExtra("moduleid", "");
					intent.putExtra("venueid", "");
					intent.putExtra("subcategory", "VENUE");
					intent.putExtra("userid", userid);
					intent.putExtra("click_done", true);
					intent.putExtra("new_menu", true);
					startActivityForResult(intent, 150);
					break;
				}
				case 306: {
					// Uses the background image file named in preferences when it exists.
					// Otherwise it adds a two-colour texture under the same ServiceID, so the
					// background slot is filled either way.
					String backgnd_file = PreferenceManager.getDefaultSharedPreferences(this).getString("backgnd_img_1", "");
					boolean loaded = false;
					if (backgnd_file.length() > 0) {
						File ext_filesDir = BravivexApplication.get_external_path();
						File file = new File(ext_filesDir, backgnd_file);
						if (file.exists()) {
							Log.i("path", file.getAbsolutePath());
							Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
							BitmapTexture btexture = new BitmapTexture(bmp, backgnd_file);
							btexture.y = 0;
							btexture.x = 0;
							btexture.w = 1.0f;
							btexture.h = 0.5624993f;
							btexture.mode = 1;
							btexture.z_order = -1;
							btexture.visible = true;
							btexture.ServiceID = "backgnd_img_1";
							btexture.touch_filtered = false;
							if (CafeProfile.mRenderer != null) {
								CafeProfile.mRenderer._mutex.lock();
								CafeProfile.mRenderer.bitmap_list.add(btexture);
								CafeProfile.mRenderer._mutex.unlock();
							} else {
								Log.i("mRenderer", "null");
							}
							loaded = true;
						}
					}
					if (!loaded) {
						// no stored background: use a plain gradient texture
						BitmapTexture btexture = new BitmapTexture(null, "");
						btexture.s_x = 12;
						btexture.s_y = 15;
						btexture.s_w = 231;
						btexture.s_h = 90;
						btexture.y = 0;
						btexture.x = 0;
						btexture.w = 1.0f;
						btexture.h = 0.5624993f;
						btexture.color = new float[] {1.0f, 0.0f, 0.0f, 0.65f};
						btexture.color2 = new float[] {1.0f, 1.0f, 0.0f, 0.65f};
						btexture.mode = 3;
						btexture.texture_index = 0;
						btexture.z_order = -1;
						btexture.visible = true;
						btexture.ServiceID = "backgnd_img_1";
						btexture.touch_filtered = false;
						CafeProfile.mRenderer._mutex.lock();
						CafeProfile.mRenderer.bitmap_list.add(btexture);
						CafeProfile.mRenderer._mutex.unlock();
					}
					break;
				}
				case 307: {
					// Receives the GL surface made by the helper. The static view and renderer are
					// set only once, and the renderer is taken from the surface.
					Log.d("cafe_inside:", String.valueOf(cafeprofile));
					Log.d("cafe_inside", "test_id:" + cafeprofile.test_id);
					Log.d("cafe_inside:", String.valueOf(CafeProfile.mGLView));
					if (CafeProfile.mGLView == null) {
						CafeProfile.mGLView = (GLSurf) msg.obj;
					}
					if (CafeProfile.mRenderer == null) {
						CafeProfile.mRenderer = (GLVenue) CafeProfile.mGLView.mRenderer;
					}
					break;
				}
				case 330: {
					// A touched texture is identified by its id. Bookmark and follow need a
					// signed-in user, "add_event" only reads the title JSON, and every touch
					// vibrates for 150 ms.
					TextureObject tobj = (TextureObject) msg.obj;
					if (tobj.id.equals("add_event")) {
						JSONObject obj = (JSONObject) cafeprofile.TitleView.getTag();
					} else if (tobj.id.equals("bookmark")) {
						if (login_ok) {
							cafeprofile.book_mark_action();
						} else {
							CafeProfile.mRenderer.showMsg("Please Sign-in!");
						}
					} else if (tobj.id.equals("follow")) {
						if (login_ok) {
							cafeprofile.set_follow_action();
						} else {
							CafeProfile.mRenderer.showMsg("Please Sign-in!");
						}
					}
					vb.vibrate(150);
					Log.d("330", tobj.id);
					break;
				}
				case 345: {
					// Messages 345, 346 and 347 open the gallery, event creation and menu creation
					// screens with the current location. They share the same location precondition
					// as 303.
					Intent intent = new Intent(this, ActivityGallery.class);
					intent.putExtra("camera", false);
					intent.putExtra("venueid", venueid);
					intent.putExtra("lat", mCurrentLocation.getLatitude());
					intent.putExtra("lng", mCurrentLocation.getLongitude());
					intent.putExtra("userid", userid);
					startActivity(intent);
					break;
				}
				case 346: {
					Intent intent = new Intent(this, CreateEventActivity.class);
					intent.putExtra("camera", false);
					intent.putExtra("lat", mCurrentLocation.getLatitude());
					intent.putExtra("lng", mCurrentLocation.getLongitude());
					intent.putExtra("userid", userid);
					intent.putExtra("venueid", venueid);
					startActivity(intent);
					break;
				}
				case 347: {
					Intent intent = new Intent(this, CreateMenuActivity.class);
					intent.putExtra("camera", false);
					intent.putExtra("lat", mCurrentLocation.getLatitude());
					intent.putExtra("lng", mCurrentLocation.getLongitude());
					intent.putExtra("userid", userid);
					intent.putExtra("venueid", venueid);
					intent.putExtra("service_charge_rate", service_charge_rate);
					intent.putExtra("govt_tax_rate", govt_tax_rate);
					intent.putExtra("currency", currency);
					intent.putExtra("no_decimal_pre", no_decimal_pre);
					startActivity(intent);
					break;
				}
				case 404: {
					// Snapshots the given view to timeline_share.png and opens it full screen for
					// sharing. The snapshot bitmap is recycled once the file is written or the
					// write fails.
					Bitmap bmp = getViewBitmap((View) msg.obj);
					if (bmp != null) {
						File sd = BravivexApplication.get_external_path();
						File dest = new File(sd, "timeline_share.png");
						if (dest.exists()) {
							dest.delete();
						}
						try {
							FileOutputStream out = new FileOutputStream(dest);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							Log.d("save", dest.getAbsolutePath());
							Intent i = new Intent(CafeActivity.this, ViewImageFull.class);
							i.putExtra("url_link", dest.getAbsolutePath());
							i.putExtra("whatsapp_only", true);
							i.putExtra("userid", userid);
							startActivity(i);
						} catch (java.io.IOException e) {
						}
						bmp.recycle();
					}
					break;
				}
				case 500: {
					// Picks an image from the gallery; the result enters the same crop flow as
					// REQUEST_PICK_IMAGE.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
					break;
				}
				case 600: {
					// Opens the check-in dialog with the venue's current fields. Its save_id of
					// 601 makes it post message 601 back through this handler.
					JSONObject obj = (JSONObject) cafeprofile.TitleView.getTag();
					CheckinFragment fragment = new CheckinFragment();
					fragment.mContext = getApplicationContext();
					fragment.mHandler = mUpdateHandler;
					fragment.venueid = venueid;
					fragment.save_id = 601;
					fragment.Venuename = obj.optString("name");
					fragment.venue_desc = obj.optString("venue_desc");
					fragment.City = obj.optString("city");
					fragment.Locality = obj.optString("locality");
					fragment.venue_type = obj.optString("venue_type");
					fragment.venue_status = obj.optString("venue_status");
					fragment.Latitude = obj.optDouble("lat");
					fragment.Longitude = obj.optDouble("lng");
					fragment.userid = userid;
					fragment.show(getSupportFragmentManager(), "MyDF");
					break;
				}
				case 601: {
					Log.d("MM", "601:");
					// Copies the fields edited in the check-in dialog into the title JSON, then
					// asks the helper to send the venue update.
					Bundle data = msg.getData();
					JSONObject obj = (JSONObject) cafeprofile.TitleView.getTag();
					obj.put("name", data.getString("name"));
					obj.put("venue_desc", data.getString("venue_desc"));
					obj.put("venue_status", data.getString("venue_status"));
					obj.put("city", data.getString("city"));
					obj.put("locality", data.getString("locality"));
					obj.put("venue_type", data.getString("venue_type"));
					obj.put("lat", data.getDouble("lat"));
					obj.put("lng", data.getDouble("lng"));
					Log.d("MM", "601:1");
					cafeprofile.update_venue();
					break;
				}
				case 910: {
					// Saves the given bitmap as venue_backgnd.png and adds a background texture
					// that names that file, so the renderer loads it from disk.
					Bitmap bmp = (Bitmap) msg.obj;
					File ext_filesDir = BravivexApplication.get_external_path();
					if (ext_filesDir.exists()) {
						if (!ext_filesDir.exists()) {
							ext_filesDir.mkdir();
						}
						Log.d("packagename", ext_filesDir.getAbsolutePath());
						File dest = new File(ext_filesDir, "venue_backgnd.png");
						try {
							FileOutputStream out = new FileOutputStream(dest);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							bmp.recycle();
						} catch (IOException e) {
						}
					}
					try {
						CafeProfile.mRenderer._mutex.lock();
						BitmapTexture btexture = new BitmapTexture(null, "");
						btexture.y = 0;
						btexture.x = 0;
						btexture.w = 1.0f;
						btexture.h = 0.5624993f;
						btexture.mode = 5;
						btexture.z_order = -1;
						btexture.visible = true;
						btexture.resource_file = false;
						btexture.filename = "venue_backgnd.png";
						btexture.ServiceID = "backgnd_img_1";
						btexture.touch_filtered = false;
						CafeProfile.mRenderer.bitmap_list.add(btexture);
						CafeProfile.mRenderer._mutex.unlock();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 911: {
					Log.d("911", "venue_backgnd_img");
					// Handles a downloaded background. A cached crop recorded under
					// venueid_backgnd wins: the download is recycled and the texture uses the
					// cached file name. Without a usable cache the download is saved as
					// venue_backgnd_img.png and used instead.
					Bitmap bmp = (Bitmap) msg.obj;
					DatabaseHandler db = BravivexApplication.getHelper(this);
					File ext_filesDir = BravivexApplication.get_external_path();
					String cache_filename = db.get_link_file_by_id(venueid + "_backgnd");
					Log.d("cache", cache_filename);
					boolean exists;
					if (cache_filename.length() > 0) {
						exists = new File(ext_filesDir, cache_filename).exists();
						// cached file is used, the downloaded bitmap is not needed
						if (exists && bmp != null) {
							bmp.recycle();
						}
					} else {
						exists = false;
					}
					// When the cache is missing and the bitmap is null, or the write fails, exists
					// stays false and no texture is added.
					if (!exists && bmp != null) {
						cache_filename = "venue_backgnd_img.png";
						File dest = new File(ext_filesDir, "venue_backgnd_img.png");
						try {
							FileOutputStream out = new FileOutputStream(dest);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							bmp.recycle();
							exists = true;
						} catch (IOException e) {
						}
					}
					if (exists) {
						try {
							CafeProfile.mRenderer._mutex.lock();
							BitmapTexture btexture = new BitmapTexture(null, "");
							btexture.mode = 5;
							btexture.z_order = -1;
							btexture.visible = true;
							btexture.resource_file = false;
							btexture.filename = cache_filename;
							btexture.ServiceID = "backgnd_img_1";
							btexture.touch_filtered = false;
							CafeProfile.mRenderer.bitmap_list.add(btexture);
							CafeProfile.mRenderer._mutex.unlock();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 912: {
					// Saves the loaded image as crop_img.png and opens the cropper at a 1.0 aspect
					// ratio; its output comes back as REQUEST_PICK_CROP_IMAGE. The bitmap is
					// recycled whether or not the write works.
					Bitmap bmp = (Bitmap) msg.obj;
					try {
						File ext_filesDir = BravivexApplication.get_external_path();
						File dest = new File(ext_filesDir, "crop_img.png");
						try {
							FileOutputStream out = new FileOutputStream(dest);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							Intent intent = new Intent(this, CropResizeActivity.class);
							intent.putExtra("file", "crop_img.png");
							intent.putExtra("width_ratio", 0.8f);
							intent.putExtra("aspect_ratio", 1.0f);
							intent.putExtra("min_width_ratio", 0.65f);
							startActivityForResult(intent, REQUEST_PICK_CROP_IMAGE);
						} catch (IOException e) {
						}
						bmp.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 914: {
					Log.d("914", "venue_profile_img");
					// Handles the profile image. With a cache link and no downloaded bitmap, the
					// cached file is decoded; either bitmap is cut to a circle and kept in memory.
					// The texture holds that bitmap when present and falls back to the cached file
					// name otherwise.
					Bitmap bmp = (Bitmap) msg.obj;
					DatabaseHandler db = BravivexApplication.getHelper(this);
					File ext_filesDir = BravivexApplication.get_external_path();
					String cache_filename = db.get_link_file_by_id(venueid + "_profile");
					Log.d("cache", cache_filename);
					boolean exists;
					if (cache_filename.length() > 0) {
						File cached_file = new File(ext_filesDir, cache_filename);
						exists = cached_file.exists();
						if (bmp == null) {
							bmp = BitmapFactory.decodeFile(cached_file.getAbsolutePath());
							Log.d("size", "w:" + bmp.getWidth() + " h:" + bmp.getHeight());
						}
						Log.d("size2", "w:" + bmp.getWidth() + " h:" + bmp.getHeight());
						Bitmap circular = GLClockDesign.getCirclularBitmap(bmp);
						// The circular helper may return the same bitmap, so the source is
						// recycled only when a new one was made.
						if (circular != bmp) {
							Log.d("914", "recycled bmp");
							bmp.recycle();
						}
						Log.d("914", "set image circular 1");
						if (exists) {
							Log.d("914", "file exist");
						} else {
							Log.d("914", "file not exist");
						}
						bmp = circular;
					} else if (bmp != null) {
						Bitmap circular = GLClockDesign.getCirclularBitmap(bmp);
						if (circular != bmp) {
							bmp.recycle();
						}
						Log.d("914", "set image circular 2");
						bmp = circular;
						exists = true;
					} else {
						exists = false;
					}
					if (exists) {
						try {
							CafeProfile.mRenderer._mutex.lock();
							BitmapTexture btexture = new BitmapTexture(null, "");
							if (bmp != null) {
								btexture.bmp = bmp;
							}
							btexture.mode = 5;
							btexture.z_order = 0;
							btexture.visible = true;
							btexture.resource_file = false;
							if (bmp != null) {
								btexture.filename = "venue_profile_img";
							} else {
								btexture.filename = cache_filename;
							}
							btexture.ServiceID = "venue_profile_img";
							btexture.touch_filtered = false;
							if (bmp != null) {
								btexture.reinit = false;
							}
							CafeProfile.mRenderer.bitmap_list.add(btexture);
							CafeProfile.mRenderer._mutex.unlock();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 3000: {
					// The edit field's tag holds the user list that is shown for it.
					EditText edit = (EditText) msg.obj;
					JSONArray users = (JSONArray) edit.getTag();
					cafeprofile.softnetclass.show_user_info(users, edit);
					break;
				}
			}
		}catch(JSONException e){
			Log.d("jserror",e.getMessage());
		}catch(Exception e){
			Log.d("error",String.valueOf(e.getMessage()));
		}

	}
	/**
	 * Renders a view to a new bitmap. It turns on the view's drawing cache with a transparent
	 * background and copies the cache, then restores the earlier cache settings and background
	 * colour. It returns null when no cache bitmap can be built.
	 */
	public Bitmap getViewBitmap(View v)
	{
		v.clearFocus();
		v.setPressed(false);

		boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		int color = v.getDrawingCacheBackgroundColor();
		v.setDrawingCacheBackgroundColor(0);

		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();

		if (cacheBitmap == null) {
			Log.e("quran", "failed getViewBitmap(" + v + ")", new RuntimeException());
			return null;
		}

		// A copy is needed because destroyDrawingCache below releases the cache bitmap.
		Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps references to the items that message 6/100 enables or hides once the profile
		// arrives.
		profile_image_item = menu.findItem(R.id.profile_image);
		background_image_item = menu.findItem(R.id.background_image);
		signage_config_item = menu.findItem(R.id.signage_config);
		doc_status_item = menu.findItem(R.id.doc_status);
		return super.onPrepareOptionsMenu( menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.venue_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Shows a Camera/Gallery popup anchored to the toolbar. Both choices return through
	 * onActivityResult into the crop flow, and profile_image_mode must already be set.
	 */
	void venue_image_option(){
		View view = findViewById(R.id.toolbar);
		PopupMenu popupMenu = new PopupMenu(CafeActivity.this, view);
		popupMenu.getMenu().add(Menu.NONE, 0, 0, "Camera");
		popupMenu.getMenu().add(Menu.NONE, 1, 0, "Gallery");

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case 0:
						File photoFile = null;
						try {
							// The output file must exist before capture; if it can't be created
							// the camera is not started.
							photoFile = createImageFile();
						} catch (IOException ex) {
							// Error occurred while creating the File

						}
						if(photoFile != null) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(CafeActivity.this, getResources().getString(R.string.file_provider), photoFile));
							} else {
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							}
							startActivityForResult(intent, REQUEST_PICK_CAMERA);
						}
						break;
					case 1:
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, REQUEST_PICK_IMAGE);
						break;
				}
				return true;
			}
		});

		popupMenu.show();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Signage config and both image options are open only to admins; others get "Not
		// Allowed!". The doc status screen is opened by its class name.
		if (id == R.id.signage_config) {
			if(isAdmin) {
				Intent intent = new Intent(this, SignageConfigActivity.class);
				intent.putExtra("json", cafeprofile.profile_json.toString());
				intent.putExtra("userid", this.userid);
				intent.putExtra("venueid", this.venueid);
				startActivity(intent);
			}else{
				showMsg("Not Allowed!");
			}
		}else if(id == R.id.doc_status) {
			Intent intent = new Intent().setClassName(this, "com.bravivex.actif.DocListActivity");
			intent.putExtra("userid", this.userid);
			intent.putExtra("venueid", this.venueid);
			startActivity(intent);
		}else if(id == R.id.venue_members) {
			Intent intent = new Intent(this, VenueMemberActivity.class);
			intent.putExtra("json", String.valueOf(cafeprofile.profile_json));
			intent.putExtra("userid", this.userid);
			intent.putExtra("venueid", this.venueid);
			startActivity(intent);
		}else if(id == R.id.background_image) {
			if(isAdmin) {
				profile_image_mode = false;
				venue_image_option();
			}else{
				showMsg("Not Allowed!");
			}
		}else if(id == R.id.profile_image) {
			if(isAdmin) {
				profile_image_mode = true;
				venue_image_option();
			}else{
				showMsg("Not Allowed!");
			}
		}else if (id == android.R.id.home) {
			finish(); // close this activity and return to preview activity (if there is any)
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (location != null) {
			stopLocationUpdates();
			if(cafeprofile!=null){
				cafeprofile.LocationChanged(mCurrentLocation);
			}
		}
	}
	/**
	 * When AdColony fills the banner it goes into the container inside adcolony_view. When it does
	 * not, an InMobi banner is inflated into that container instead, using the layout chosen by
	 * package name.
	 */
	AdColonyAdViewListener listener = new AdColonyAdViewListener() {
		@Override
		public void onRequestFilled(AdColonyAdView ad) {
			if(adcolony_view!=null) {
				LinearLayout lLayout = (LinearLayout) adcolony_view.findViewById(R.id.event_list_buttons2);
				lLayout.addView(ad);
			}

		}

		@Override
		public void onRequestNotFilled(AdColonyZone zone) {
			// fall back to an InMobi banner
			Log.d("AdColony","banner onRequestNotFilled:");
			LayoutInflater inflater = (LayoutInflater) CafeActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View insert_ads = null;
			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if(pInfo.packageName.equals("bravivex.waktusolat.com")){
					insert_ads = inflater.inflate(R.layout.inmobi_actif_solat_banner, null);
				}else{
					insert_ads = inflater.inflate(R.layout.inmobi_ads, null);
				}
				InMobiBanner banner = (InMobiBanner)insert_ads.findViewById(R.id.inmobi_banner);
				LinearLayout lLayout = (LinearLayout) adcolony_view.findViewById(R.id.event_list_buttons2);
				lLayout.addView(insert_ads);
				banner.setListener(mBannerAdListener);
				banner.load();
			} catch (PackageManager.NameNotFoundException e1) {
			}
		}
	};

	BannerAdEventListener mBannerAdListener = new BannerAdEventListener() {
		@Override
		public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus adRequestStatus) {
			Log.d("InMobi", adRequestStatus.getMessage());
		}

		@Override
		public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
		}
	};
	/**
	 * Chooses the banner for the bottom container. If the app is not activated, the AdMob view and
	 * the container are hidden. Otherwise the network setting picks AdColony, InMobi, StartApp or,
	 * by default, AdMob, and each choice first removes the layout's built-in AdMob view.
	 */
	protected void activate_ads(){
		boolean activate = BravivexApplication.getHelper(this).isActivate();
		PackageInfo pInfo = null;
		SharedPreferences pref = null;
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		float point_val = pref.getFloat(pref.getString("point_value_section", "point_val"), 0);
		final String user_id_section = pref.getString("user_id_section", "user_id");
		String user_id = pref.getString(user_id_section, "");
		boolean login_ok = false;
		login_ok = pref.getBoolean("LOGIN_OK", false);
		if(!login_ok){
			user_id = "";
		}
		int points = user_id.length();
		Random r = new Random();
		int max = 14;
		int index = r.nextInt(max);
		Log.d("max","ads:" + String.valueOf(max));
		LinearLayout lLayout = (LinearLayout) findViewById(R.id.event_list_buttons3);
		
		AdView mAdView = null;
		LayoutInflater inflater = null;
		
			if( lLayout!=null){
			
			if(activate == false) {
				mAdView = (AdView) findViewById(R.id.adView1);
				if( mAdView!=null){
					mAdView.setEnabled(false);
					mAdView.setVisibility(View.GONE);
					 View view = (View)findViewById(R.id.adView1);
					if( lLayout!=null) {
						lLayout.removeView(view);
						lLayout.setVisibility(View.GONE);
					}
				}
			}else {
				String network = BravivexApplication.get_ads_network();
				if (network.equals("adcolony")) {
					mAdView = (AdView) findViewById(R.id.adView1);
					if( mAdView!=null){
						mAdView.setEnabled(false);
						mAdView.setVisibility(View.GONE);
						View view = (View)findViewById(R.id.adView1);
						if( lLayout!=null)
							lLayout.removeView(view);
					}
					inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
					View insert_ads = null;
					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						// adcolony_view must be set before requestAdView, because the listener
						// adds the ad into this view.
						insert_ads = inflater.inflate(R.layout.adcolony_ads, null);
						if(pInfo.packageName.equals("bravivex.waktusolat.com")){
							adcolony_view = insert_ads;
							AdColony.requestAdView("ADCOLONY_ZONE_ID_SOLAT", listener, AdColonyAdSize.BANNER);
						}else {
							adcolony_view = insert_ads;
							AdColony.requestAdView("ADCOLONY_ZONE_ID_DEFAULT", listener, AdColonyAdSize.BANNER);
						}
						lLayout.addView(insert_ads);
					} catch (PackageManager.NameNotFoundException e1) {
					}
				
				}else if(network.equals("inmobi")){
					mAdView = (AdView) findViewById(R.id.adView1);
					if( mAdView!=null){
						mAdView.setEnabled(false);
						mAdView.setVisibility(View.GONE);
						View view = (View)findViewById(R.id.adView1);
						if( lLayout!=null)
							lLayout.removeView(view);
					}
					inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
					View insert_ads = null;
					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						if(pInfo.packageName.equals("bravivex.waktusolat.com")){
							insert_ads = inflater.inflate(R.layout.inmobi_actif_solat_banner, null);
						}else{
							insert_ads = inflater.inflate(R.layout.inmobi_ads, null);
						}
						InMobiBanner banner = (InMobiBanner)insert_ads.findViewById(R.id.inmobi_banner);
						lLayout.addView(insert_ads);
						banner.setListener(mBannerAdListener);
						banner.load();
					} catch (PackageManager.NameNotFoundException e1) {
					}

				}else if(network.equals("startapp")){
						mAdView = (AdView) findViewById(R.id.adView1);
						if( mAdView!=null){
							mAdView.setEnabled(false);
							mAdView.setVisibility(View.GONE);
							View view = (View)findViewById(R.id.adView1);
							if( lLayout!=null)
								lLayout.removeView(view);
						}
						Banner startAppBanner=new Banner(this);
						lLayout.addView(startAppBanner);
					
				} else {
					// The default AdMob branch swaps in one of two banner layouts, chosen by
					// package name, and loads an ad; its listener only logs.
					mAdView = (AdView) findViewById(R.id.adView1);
					try {
							pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							if(pInfo.packageName.equals("com.bravivex.prayertime")) {
								if( mAdView!=null){
									mAdView.setEnabled(false);
									mAdView.setVisibility(View.GONE);
									View view = (View)findViewById(R.id.adView1);
									if( lLayout!=null)
										lLayout.removeView(view);
									inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
									View insert_ads = inflater.inflate(R.layout.ads_mob_lite, null);
									lLayout.addView(insert_ads);
									AdView mAdView2 = (AdView) insert_ads.findViewById(R.id.adView1);
									if( mAdView2!=null) {
										Log.d("ads", "insertadmob:3");
										AdRequest adRequest = new AdRequest.Builder().build();
										mAdView2.loadAd(adRequest);
										String id = mAdView2.getAdUnitId();
										Log.d("ads", "unitid:" + id);
										mAdView2.setAdListener(  new AdListener() {
											
											
											@Override
											public void onAdLoaded() {
												Log.d("ads", "inseradmob:4 loaded!");
											}
											
											@Override
											public void onAdOpened() {
												Log.d("ads", "inseradmob:6 adopened!");
											}
											
											@Override
											public void onAdClicked() {
												Log.d("ads", "inseradmob:7 clicked!");
											}
											
											@Override
											public void onAdClosed() {
												Log.d("ads", "inseradmob:9 closed!");
											}
											
											
										});
									}
								}
							}else{
								if( mAdView!=null){
									mAdView.setEnabled(false);
									mAdView.setVisibility(View.GONE);
									View view = (View)findViewById(R.id.adView1);
									if( lLayout!=null)
										lLayout.removeView(view);
									inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
									View insert_ads = inflater.inflate(R.layout.ads_mob_lite_2, null);
									lLayout.addView(insert_ads);
									AdView mAdView2 = (AdView) insert_ads.findViewById(R.id.adView1);
									if( mAdView2!=null) {
										Log.d("ads", "insertadmob:3");
										AdRequest adRequest = new AdRequest.Builder().build();
										mAdView2.loadAd(adRequest);
										String id = mAdView2.getAdUnitId();
										Log.d("ads", "unitid:" + id);
										mAdView2.setAdListener(  new AdListener() {
											
											
											@Override
											public void onAdLoaded() {
												Log.d("ads", "inseradmob:4 loaded!");
											}
											
											@Override
											public void onAdOpened() {
												Log.d("ads", "inseradmob:6 adopened!");
											}
											
											@Override
											public void onAdClicked() {
												Log.d("ads", "inseradmob:7 clicked!");
											}
											
											@Override
											public void onAdClosed() {
												Log.d("ads", "inseradmob:9 closed!");
											}
											
											
										});
									}
								}
							}
					} catch (PackageManager.NameNotFoundException e ) {
					}
				}					
				
			}
		}
	}
	/**
	 * Loads an image URI. Schemes starting with "http" are read over the network with URL; any
	 * other scheme is read through the ContentResolver.
	 */
	private class LoadImageUriTask extends LoadImageTask {
		private final Uri mUri;

		public LoadImageUriTask(final Uri uri,Handler Mhandler) {
			super(Mhandler);
			mUri = uri;
		}

		@Override
		protected Bitmap decode(final BitmapFactory.Options options) {
			try {
				if ((!mUri.getScheme().startsWith("http"))
						&& (!mUri.getScheme().startsWith("https"))) {
					return BitmapFactory.decodeStream(getContentResolver()
							.openInputStream(mUri), null, options);
				} else {
					return BitmapFactory.decodeStream(new URL(mUri.toString()).openStream(),
							null, options);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		protected int getImageOrientation() throws IOException {
			// Reads rotation from MediaStore when the URI matches exactly one row. Otherwise it
			// reads EXIF from the URI path and maps the rotate tags to 0, 90, 180 or 270 degrees,
			// with every other tag value giving 0.
			Log.d("WS","Get Image Orientation");
			final Cursor cursor = getContentResolver().query(
					mUri,new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
					null,null,null);

			if (cursor == null || cursor.getCount() != 1) {
				Log.d("WS","not found in MediaStore:"+mUri.getPath());
				ExifInterface exif = new ExifInterface(mUri.getPath());
				final int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_NORMAL:
						return 0;
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					default:
						return 0;
				}
			}
			cursor.moveToFirst();
			return cursor.getInt(0);
		}

	}
	/**
	 * Decodes an image off the main thread at about screen size, corrects its rotation, crops it
	 * to the target box and posts the result as message 912. Subclasses supply the decoding and
	 * orientation lookup.
	 */
	private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * SCALE_CENTER_CROP is the only scale type mScaleType takes in this class.
		 */
		public static final int SCALE_CENTER_CROP = 0;

		private int mScaleType = SCALE_CENTER_CROP;
		private int mOutputWidth;
		private int mOutputHeight;
		private Handler mHandler = null;
		public LoadImageTask(final Handler mHandler) {
			this.mHandler = mHandler;
		}

		protected abstract Bitmap decode(final BitmapFactory.Options options);

		protected abstract int getImageOrientation() throws IOException;

		@Override
		protected Bitmap doInBackground(final Void... params) {
			// The output height starts equal to the screen width; loadResizedImage then recomputes
			// it from the image's aspect ratio.
			mOutputWidth = (int)cafeprofile.mGLView.mRenderer.mScreenWidth;
			mOutputHeight = (int)cafeprofile.mGLView.mRenderer.mScreenWidth;
			return loadResizedImage();
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			super.onPostExecute(result);
			// hand the loaded image over for cropping
			Message msg = new Message();
			// The result may be null when decoding fails; the 912 handler's catch absorbs that.
			msg.what = 912;
			msg.obj = result;
			this.mHandler.sendMessage(msg);
		}

		// ---------------------- start of resize image of disk ----------------------
		private Bitmap loadResizedImage() {

			// The first pass reads only the dimensions. The target height then follows the image's
			// shape: with a screen width of 1080, a 4000x3000 photo (ratio 0.75) gives 1080x810
			// unrotated and 1080x1440 when rotated 90 degrees.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);

			final float ratio = (float) options.outHeight / options.outWidth;
			try {
				final int orientation = getImageOrientation();
				if(orientation==90 || orientation == 270) {
					mOutputHeight = (int) (mOutputWidth / ratio);
				}else{
					mOutputHeight = (int) (mOutputWidth * ratio);
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}

			// Increases the sample size while the image would still be larger than the target in
			// both dimensions, then steps back one. For example, 4000x3000 to 1080x810 stops at 4
			// (1000 is too narrow) and uses 3, which BitmapFactory may round down to 2.
			int scale = 1;
			for (; checkSize(options.outWidth / scale > mOutputWidth,
					options.outHeight / scale > mOutputHeight); scale++) {
			}

			if (--scale < 1) {
				scale = 1;
			}

			final BitmapFactory.Options options1 = new BitmapFactory.Options();
			options1.inSampleSize = scale;
			// RGB_565 uses half the memory of ARGB_8888 and drops alpha, which a photo does not
			// need.
			options1.inPreferredConfig = Bitmap.Config.RGB_565;
			options1.inPurgeable = true;
			options1.inTempStorage = new byte[32 * 1024];

			final Bitmap bitmap = decode(options1);
			// Rotation comes before scaling so the crop is made in the final orientation.
			return bitmap == null ? null : scaleBitmap(rotateImage(bitmap));
		}

		/**
		 * Scales so the image covers the target box, recycling the intermediate bitmap, then crops
		 * the centre. For example, 1000x1000 to 1080x810 scales to 1080x1080 and crops 810 rows
		 * starting at y=135.
		 */
		private Bitmap scaleBitmap(final Bitmap bitmap) {
			final int[] scaleSize = getScaleSize(bitmap.getWidth(),
					bitmap.getHeight());

			final Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
					scaleSize[0], scaleSize[1], true);

			if (newBitmap != bitmap) {
				bitmap.recycle();
			}

			System.gc();

			if (mScaleType == SCALE_CENTER_CROP) {
				final int dx = scaleSize[0] - mOutputWidth;
				final int dy = scaleSize[1] - mOutputHeight;

				final Bitmap cropBitmap = Bitmap.createBitmap(newBitmap, dx / 2, dy / 2, scaleSize[0] - dx, scaleSize[1] - dy);

				if (cropBitmap != newBitmap) {
					newBitmap.recycle();
				}

				return cropBitmap;
			}

			return newBitmap;
		}

		/**
		 * In center-crop mode the smaller ratio decides the scale so both sides reach the target.
		 * For 1000x1000 to 1080x810, w_ratio 0.93 is below h_ratio 1.23, so the width is set to
		 * 1080 and the height scales to 1080.
		 */
		private int[] getScaleSize(final int in_w, final int in_h) {
			float out_w;
			float out_h;

			final float w_ratio = (float) in_w / mOutputWidth;
			final float h_ratio = (float) in_h / mOutputHeight;

			if (mScaleType == SCALE_CENTER_CROP ? w_ratio > h_ratio
					: w_ratio < h_ratio) {
				out_h = mOutputHeight;
				out_w = out_h / in_h * in_w;
			} else {
				out_w = mOutputWidth;
				out_h = out_w / in_w * in_h;
			}

			return new int[] { Math.round(out_w), Math.round(out_h) };
		}

		/**
		 * In center-crop mode the sample size keeps growing only while both sides exceed the
		 * target, so the decoded image is never smaller than it in both.
		 */
		private boolean checkSize(final boolean widthBigger,final boolean heightBigger) {
			if (mScaleType == SCALE_CENTER_CROP) {
				return widthBigger && heightBigger;
			} else {
				return widthBigger || heightBigger;
			}
		}

		/**
		 * Looks up the orientation again and, when it is not 0, returns a rotated copy and
		 * recycles the original. If the lookup throws, the bitmap is returned unrotated.
		 */
		private Bitmap rotateImage(final Bitmap bitmap) {
			if (bitmap == null) {
				return null;
			}
			Bitmap newBitmap = bitmap;
			try {
				final int orientation = getImageOrientation();
				Log.d("WS","orientation:"+String.valueOf(orientation));
				if (orientation != 0) {

					final Matrix m = new Matrix();
					m.postRotate(orientation);

					newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
					bitmap.recycle();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}

			return newBitmap;
		}
	}
}
