/*
 * Runs the profile screen. onCreate builds a UserProfileView from the intent extras. Integer-coded
 * messages handled in activity_handleMessage then drive follow requests, phone verification, the
 * menu and profile edit dialogs, and placing images in the static renderer shared through
 * UserProfileView. Choosing an image goes from gallery or camera to onActivityResult and
 * handleImage, then to a background LoadImageUriTask that decodes, rotates and scales it and sends
 * message 912, whose case writes crop_img.png and opens the crop screen. The crop result is copied
 * into a cache file, uploaded through UploadService and linked in the database. Throughout this
 * path, the profile_img flag set from the options menu decides whether the image is the profile
 * picture or the background.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members that are not declared here and come from baseActivity, such as actionBar,
 * mCurrentLocation, mUpdateHandler, activate_ads and stopLocationUpdates.
 */
public class MyProfileActivity extends baseActivity {
	View actionmenu;
	/**
	 * Absolute path of the temp file the camera app is told to write into. The REQUEST_PICK_CAMERA
	 * result falls back to this path when the returned intent carries no Uri.
	 */
	String mCurrentPhotoPath;
	private FirebaseAnalytics mFirebaseAnalytics;
	private UserProfileView userprofile ;
	/**
	 * Taken from the "edit" extra. It gates every editing action here (case 602, the settings item
	 * and both image menu items), and when true it blocks the follow action in case 330.
	 */
	private boolean edited;
	private String userid = "";
	private String profile_id = "";
	/**
	 * Inflated menu-edit dialog view, tagged with the View being edited. dialogClickListener and
	 * request codes 150 and 160 read it back, so it must be set by case 300 before they run.
	 */
	private View lview=null;
	private String solat_svr = "https://www.profile-server.example/";
	private GPUImageView mGPUImageView=null;
	/**
	 * handleImage uses this to schedule a single delayed message; sleep cancels any pending one
	 * first.
	 */
	private SavingHandler mSavingHandler = new SavingHandler();
	private String nearby_svr = "https://www.profile-server.example/";
	/**
	 * Inflated profile-edit dialog, read by dialogClickListener2 when the user confirms.
	 */
	private View profile_edit=null;
	PopupMenu sub_menu=null;
	/**
	 * True while the image being chosen is the profile picture, false for the background. It picks
	 * the crop aspect ratio in case 912, the database link key after cropping, and the upload
	 * query in saveImage.
	 */
	private boolean profile_img=false;
	/**
	 * Created lazily on the first onResume and registered again on each resume.
	 */
	private DataUpdateReceiver dataUpdateReceiver=null;
	/**
	 * Non-null while the verification-code dialog is open, which stops case 168 from opening a
	 * second one. Cancel clears it, and so does OK when a code has been entered.
	 */
	AlertDialog.Builder mbuilder=null;
	Vibrator vb=null;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult, which also handles
	 * the literal codes 150 and 160.
	 */
	private static final int REQUEST_PICK_IMAGE=1;
	private static final int REQUEST_PICK_CAMERA=2;
	private static final int REQUEST_PICK_CROP_IMAGE=3;
	  
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept across recreation because the activity may be destroyed while the camera app is in
		// front.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	   /**
	    * Restores the photo path, sets up the layout, vibrator, analytics and ads, and builds the
	    * profile view only when the intent has extras; without extras, userprofile stays null.
	    */
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Restored before anything else so that a camera result delivered to a recreated
	        // activity can still find its file.
	        if (savedInstanceState != null)
	        	mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
	        setContentView(R.layout.user_profile);
	        Log.d("actif","user_profile:1");
	        vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	        Log.d("actif","user_profile:2");
	        this.activate_ads();
	        Log.d("actif","user_profile:3");
	        final Bundle extras = getIntent().getExtras();
	        actionBar.setSubtitle("User Profile");
	       
	        Log.d("actif","user_profile:4");
	      
		    if (extras != null) {
		    	 Log.d("actif","user_profile:5");
		    	// Both ids default to an empty string when the extra is missing.
		    	userid = extras.getString("userid","");
		    	Log.d("actif","user_profile:6"+userid);
	    	    profile_id = extras.getString("profile_id","");	    	    
	    	    if (profile_id == null) {
	    	    	Log.d("prof","null");
	    	      
	    	    } else {
	    	    	Log.d("prof1",profile_id);
	    	        	    	        
	    	    }
	    	   edited = extras.getBoolean("edit",false);
	    	   
	    	   // The view is built on the window's content root. The ids, handler and country code
	    	   // are copied in before firstLoad, so the first load already sees them.
	    	   userprofile = new UserProfileView(this, this.findViewById(android.R.id.content), profile_id, nearby_svr);
	    	   userprofile.userid = userid;
	    	   userprofile.profile_id = profile_id;   
	    	   userprofile.mHandler = mUpdateHandler;
	    	   
	    	   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	   // The country code falls back to "MY" when none has been saved in the default
	    	   // preferences.
	    	   userprofile.country_code = sharedPrefs.getString("countrycode", "MY");
	    	   userprofile.firstLoad();
	    	   // mRenderer is static on UserProfileView, so this handler assignment is shared with
	    	   // every other user of that renderer.
	    	   UserProfileView.mRenderer.mMsgHandler = mUpdateHandler;
	    	   
	    	   // Applied after firstLoad, so the first load runs with the field's default value
	    	   // rather than the extra.
	    	   userprofile.edited = edited;
	}
		    
	   }

	/**
	 * Dispatches on msg.what, and each case casts msg.obj to its own type. Any exception thrown by
	 * a case, including a failed cast or a null dereference, ends up in the final catch and is
	 * only logged.
	 */
	@Override
	protected void activity_handleMessage(Message msg)
	{boolean rb;		
		JSONObject jsonObj, jo;
		View v;
		BitmapTexture bm;
		File sdir;
		DatabaseHandler db;
		String file;
		FileOutputStream out = null;
		AlertDialog.Builder builder;
		File out_file;
	    Bitmap outb, b;
		try {		
			switch (msg.what) {
			 // Shows user info into the EditText carried by the message, but only when the
			 // profile's jarray has entries.
			 case 62:
					
					if (userprofile.jarray.length() > 0)
					{
						if (msg.obj != null)
						{
			    			 userprofile.softnetclass.show_user_info(userprofile.jarray,(EditText) msg.obj);
						}
					}
				break;
			// Handles a phone verification reply. A null payload counts as verify 0. When verify
			// is 0 and no dialog is open, the request time is recorded and the user is asked for
			// the code. Otherwise the reply's verified flag updates the status text, the saved
			// phone_verified meta value and the switch.
			case 168:
			{
				jo = (JSONObject)msg.obj;
                if (jo == null) {
                	jo = new JSONObject();
                	jo.put("verify", 0);
                }
                if (jo.optInt("verify") == 0 && mbuilder == null)
                {   
                	   // Milliseconds since the epoch, saved as a string under the "last_request"
                	   // meta key for this profile.
                	   String request_time = String.valueOf(System.currentTimeMillis());
                	   userprofile.mOpenHelper.save_meta_data(profile_id,"last_request",request_time);
              	  	   mbuilder = new AlertDialog.Builder(this);
              	  	   mbuilder.setTitle("Verification Code:");
              	  	   final EditText input = new EditText(this);
              	  	   input.setInputType(InputType.TYPE_CLASS_TEXT);
              	  	   mbuilder.setView(input);
              	  	   mbuilder.setCancelable(false);
              	  	   mbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             		       @Override
             		       public void onClick(DialogInterface dialog, int which) {
             		    	   // An empty entry only shows a message. The code is sent, with false
             		    	   // as the second argument, only when something was typed.
             		    	   if (input.getText().toString().length() > 0)
             		    	   {
             		    		   userprofile.verify_phone_code(input.getText().toString(),false);
             		    		   hideSoftKeyboard(input);
             		    		   mbuilder = null;
             		    		   dialog.dismiss();             
             		    	   }else
             		    	   {
             		    		   showMsg("Please enter verification code.");
             		    	   }
             		       }
              	  	   });
              	  	   mbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              		        @Override
              		        public void onClick(DialogInterface dialog, int which) {
              		        	       ((Switch)UserProfileView.UserInput.findViewById(R.id.verify_phone)).setChecked(false);
              			       	   mbuilder = null;		
              		        	   dialog.cancel();
              		        }
               	  	   });
              	  	   mbuilder.show();
              	  	   
                }else
                {
                	if (jo.optInt("verified") == 1)
                	{
                    	   ((TextView)UserProfileView.UserInput.findViewById(R.id.verified_status)).setText("Verified");
                    	   // A successful verification disables the switch, so the number cannot
                    	   // be sent for verification again from this screen.
                    	   userprofile.mOpenHelper.save_meta_data(profile_id,"phone_verified","1");
                    	   ((Switch)UserProfileView.UserInput.findViewById(R.id.verify_phone)).setEnabled(false);
                	}else
                	{
                		userprofile.showMsg("Incorrect verification code!");
                		Switch sw = (Switch)UserProfileView.UserInput.findViewById(R.id.verify_phone);
                		((TextView)UserProfileView.UserInput.findViewById(R.id.verified_status)).setText("Unverified");
                		userprofile.mOpenHelper.save_meta_data(profile_id,"phone_verified","0");
        				// After a wrong code, the switch is unchecked and re-enabled so the user
        				// can start verifying again.
        				sw.setChecked(false);
        				sw.setEnabled(true);
        				
                	}
                	
                }
				break;
			}
			case 300:
			{
					// msg.obj is a View whose tag holds the menu item's JSON. lview is tagged with
					// that View so dialogClickListener can write the edits back to it.
					v = (View)msg.obj;
					jsonObj = (JSONObject)v.getTag();
					 builder = new AlertDialog.Builder(this);
					 builder.setMessage("Editing");
					 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					 lview = inflater.inflate(R.layout.menu_edit_layout, null);
				    
					 lview.setTag(v);
				    
				    CheckBox cb = (CheckBox)lview.findViewById(R.id.id_share);
				    EditText et = (EditText)lview.findViewById(R.id.menu_name);
				    	et.setText(jsonObj.optString("name"));
				    	cb.setVisibility(View.GONE);
				    	EditText et1 = (EditText)lview.findViewById(R.id.menu_desc_id);
				    	if (et1 != null){
				    		et1.setText(jsonObj.optString("menu_desc"));
				    	}
				    	EditText et2 = (EditText)lview.findViewById(R.id.sub_category);
				    	if (et2 != null){
				    		et2.setText(jsonObj.optString("sub_category"));
				    	}
				    	RadioGroup myRadioGroup = (RadioGroup)lview.findViewById(R.id.myRadioGroup);
				    	// Only the exact value "FOOD" selects the food button; any other category,
				    	// including a missing one, selects drink.
				    	if (jsonObj.optString("menu_category").equals("FOOD"))
				    	{
				    	      myRadioGroup.check(R.id.food_id);			
				    	}else
				    	{
				    		myRadioGroup.check(R.id.drink_id);		
				    	}
				    	EditText epr = (EditText)lview.findViewById(R.id.price_unit);
				    		epr.setText(jsonObj.optString("price_unit"));
				    	
				    builder.setView(lview);
				    // The second setMessage replaces the earlier "Editing" text on the same
				    // builder.
				    builder.setMessage("Edit Menu")
				    .setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();			
			
			    break;	
			}
			case 330:
			{
			     	// msg.obj is the TextureObject that was touched, and its id picks the action.
			     	// Every branch ends with the 150 ms vibration, even when no id matches.
			     	TextureObject to = (TextureObject)msg.obj;
			     	
			     	// Following is only attempted when the screen is not in edit mode, nothing is
			     	// loading and the profile data has arrived. A denied, not-yet-followed profile
			     	// sends action 85 after showing "Requesting"; every other case sends action
			     	// 19. A false return from do_svr_action is shown as busy.
			     	if (to.id.equals("follow"))
			     	{    if (!edited)
			     		 if (!userprofile.bloading)
			     	     if (userprofile.data_loaded)
			     		 {   
			     			 userprofile.command_type = 19;
			     			 if (userprofile.access_denied && !userprofile.following)
			     			 {
			    			    UserProfileView.mRenderer.tm.putText("follow_label", "Requesting");
			     				    if (!userprofile.do_svr_action(85,null,null,true))
			     					{
			     					 userprofile.showMsg("process busy!");
			     					}  
			     			 }else
			     			 {
			     				if (!userprofile.do_svr_action(19,null,null,true))
			     				{
			     					 userprofile.showMsg("process busy!");
			     				}  
			     			 }
			     		 }
			        }else 
			      	if (to.id.equals("gallery"))
			     	{
			     		
			     		// The gallery result comes back under REQUEST_PICK_IMAGE. Clearing
			     		// menu_mode closes the image menu that the options items opened.
			     		Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_PICK_IMAGE);
                        UserProfileView.mRenderer.menu_mode=false;
			     	}else 
			     	if (to.id.equals("camera"))
			     	{    
			     		 Log.d("actif","camera....");
			     		 // If the temp file cannot be created, pictureFile stays null and the
			     		 // camera is not started, but menu_mode is still cleared below.
			     		 File pictureFile = null;
			     		try {
			                 pictureFile = createImageFile();
			             } catch (IOException ignored) {
			             }
			             if (pictureFile != null) {
			                 Intent i_camera3 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			                     i_camera3.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			                     Uri photoURI = FileProvider.getUriForFile(MyProfileActivity.this,
			                             getResources().getString(R.string.file_provider),pictureFile);
			                     i_camera3.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			                 } else {
			                     i_camera3.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
			                 }
			                 startActivityForResult(i_camera3, REQUEST_PICK_CAMERA);
			              
			             }   
			             UserProfileView.mRenderer.menu_mode=false;
			     	}else 
			     	if (to.id.equals("event"))
			     	{    if (!userprofile.bloading)
			     	     userprofile.get_event_list();
			     	}else 
			     	if (to.id.equals("post"))
			     	{    if (!userprofile.bloading)
			     	     userprofile.get_my_posting();
			     	}else 
			     	if (to.id.equals("follower"))
			     	{    
			     	     userprofile.get_follower();
			     	}else 
			     	if (to.id.equals("following"))
			     	{    
			     	     userprofile.get_following();
			     	}else 
			     	if (to.id.equals("menu"))
			     	{    if (!userprofile.bloading)
			     	     userprofile.get_menu_list();
			     	}
			     	
			     	vb.vibrate(150);
			     
				break;
			}
			// Opens the gallery screen for this profile with the current position.
			// mCurrentLocation must already be set, for example by onLocationChanged, or the
			// getLatitude call throws.
			case 345:
			{
				Intent i_gallery = new Intent(this, ActivityGallery.class);
				i_gallery.putExtra("camera",false);
				i_gallery.putExtra("target_id",this.profile_id);
				i_gallery.putExtra("lat", this.mCurrentLocation.getLatitude());
				i_gallery.putExtra("lng", this.mCurrentLocation.getLongitude());
				i_gallery.putExtra("userid",this.userid);
				startActivity(i_gallery);
				 
				 break;
			}
			case 3000:
			{
				// Cases 3000 and 3001 do the same thing: the EditText carries the JSONArray of
				// users in its tag.
				EditText et = (EditText)msg.obj;
				JSONArray jarr = (JSONArray)et.getTag();
				userprofile.softnetclass.show_user_info(jarr,et);
				break;
			}
			case 3001:
			{
				EditText et = (EditText)msg.obj;
				JSONArray jarr = (JSONArray)et.getTag();
				userprofile.softnetclass.show_user_info(jarr,et);
				break;
			}
				case 600:
				{
					// The in-app camera shares REQUEST_PICK_CAMERA, so its result goes through the
					// same data-Uri-or-photo-path choice in onActivityResult.
					Intent intent = new Intent(this,ActivityCamera2.class);
					intent.putExtra("camera",true);
					startActivityForResult(intent, REQUEST_PICK_CAMERA);
					break;
				}
				case 601:
				{
					Intent intent = new Intent(Intent.ACTION_PICK);
		            intent.setType("image/*");
		            startActivityForResult(intent, REQUEST_PICK_IMAGE);
					break;
				}
				// Same profile edit dialog as the settings menu item. TitleView's tag holds the
				// profile JSON that fills in the nickname and motto.
				case 602:
					if (edited)
					{	
			    	 builder = new AlertDialog.Builder(this);
					 LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					 profile_edit = inflater.inflate(R.layout.edit_profile, null);
					 
						 JSONObject jo2 = (JSONObject)userprofile.TitleView.getTag();
						 
						 ((EditText)profile_edit.findViewById(R.id.nickname)).setText(jo2.optString("nickname"));
						 ((EditText)profile_edit.findViewById(R.id.user_motto)).setText(jo2.optString("user_motto"));
					 
					 builder.setView(profile_edit);
					 builder.setMessage("Edit Profile")
					    .setPositiveButton("Yes", dialogClickListener2)
					    .setNegativeButton("No", dialogClickListener2).show();		
					}else
					{    userprofile.showMsg("Can't edit!");}
					break;
			case 911:
					
					// Places the profile picture in the renderer. If a link exists under
					// profile_id + "_profile", rb reports whether that file exists, and a missing
					// bitmap is decoded from it. Any bitmap is made circular; the original is
					// recycled only when a new bitmap was returned.
					outb = (Bitmap)msg.obj;
					db = BravivexApplication.getHelper(this);
					sdir = BravivexApplication.get_external_path();
					file = db.get_link_file_by_id(profile_id+"_profile");
					if (file.length() > 0)
					{
						out_file = new File(sdir,file);
						rb = out_file.exists();
						if (outb == null) outb = BitmapFactory.decodeFile(out_file.getAbsolutePath());
						b = GLClockDesign.getCirclularBitmap(outb);
						if (b != outb){
							outb.recycle();
							outb = b;
						}
					}else
					{
						if (outb != null)
						{
							b = GLClockDesign.getCirclularBitmap(outb);
							if (b != outb){
								outb.recycle();
								outb = b;
							}
						}
						rb = false;
					}
					// no stored link file: save the bitmap locally first
					if (!rb && outb != null)
					{
						// Also reached when a link exists but its file is gone. In that case the
						// texture's file name becomes profile.png instead of the linked name.
						file = "profile.png";
						out_file = new File(sdir, "profile.png");
						try {
							out = new FileOutputStream(out_file);
							outb.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
							rb = true;
						} catch (IOException e) {
						}
					}
			        if (rb)
			        try {
					// The renderer mutex is held while the texture is added to bitmap_list, so the
					// list does not change under another holder of the same lock.
					UserProfileView.mRenderer._mutex.lock();
					 bm = new BitmapTexture(null,"");
				       // The texture spans the unit rectangle from 0,0 to 1,1 with mode 5 and
				       // z_order 0. When no bitmap is available it carries only the file name, and
				       // reinit keeps its default value.
				       if (outb!=null)
					     bm.bmp = outb;
		     		    bm.x = 0.0f;
		     		    bm.y = 0.0f;
					    bm.w = 1.0f;
					    bm.h = 1.0f;
	     		        bm.mode = 5;
	     		        bm.z_order=0;
	     		        bm.visible = true;
	     		        bm.resource_file = false;
	     		       
	     		        bm.filename = file;
	     		        bm.ServiceID = "profile_img";
	     		        bm.touch_filtered = false;
	     		        if (outb!=null)
	     				     bm.reinit = false;
					     
				     UserProfileView.mRenderer.bitmap_list.add(bm);
				     UserProfileView.mRenderer._mutex.unlock();
				     } catch (Exception e) {
						e.printStackTrace();
					 }
					break;
			case 912:
				
				// msg.obj is the scaled bitmap from LoadImageTask. It is written to crop_img.png
				// and the crop screen is opened with a width ratio of 0.8 and a minimum of 0.65. A
				// null bitmap makes compress throw, the outer catch takes it, and no crop screen
				// starts.
				outb = (Bitmap)msg.obj;
				try {
					sdir = BravivexApplication.get_external_path();
					out_file = new File(sdir, "crop_img.png");
					try {
						out = new FileOutputStream(out_file);
						outb.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						Intent intent = new Intent(this, CropResizeActivity.class);
						intent.putExtra("file", "crop_img.png");
						intent.putExtra("width_ratio", 0.8f);
						if (profile_img)
						{
							// The profile picture is cropped square; the background follows the
							// renderer's screen width divided by its height.
							intent.putExtra("aspect_ratio", 1.0f);
						}else
						{
							intent.putExtra("aspect_ratio", UserProfileView.mRenderer.mScreenWidth / UserProfileView.mRenderer.mScreenHeight);
						}
						intent.putExtra("min_width_ratio", 0.65f);
						startActivityForResult(intent, REQUEST_PICK_CROP_IMAGE);
					} catch (IOException e) {
						outb.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 913:
				
				// Places the background. When a linked file under profile_id + "_backgnd_profile"
				// exists, the passed bitmap is recycled because the texture is loaded by file name
				// instead.
				outb = (Bitmap)msg.obj;
				db = BravivexApplication.getHelper(this);
				sdir = BravivexApplication.get_external_path();
				file = db.get_link_file_by_id(profile_id+"_backgnd_profile");
				if (file.length() > 0)
				{
					rb = new File(sdir,file).exists();
					if (rb && outb != null) outb.recycle();
				}else
				{
					rb = false;
				}
				// no stored link file: save the bitmap locally first
				if (!rb && outb != null)
				{
					file = "profile_backgnd.png";
					out_file = new File(sdir, "profile_backgnd.png");
					try {
						out = new FileOutputStream(out_file);
						outb.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						rb = true;
					} catch (IOException e) {
					}
				}
				    if (rb)
				    try {
					
					UserProfileView.mRenderer._mutex.lock();
					 // Unlike the profile texture, no bitmap is attached here; the texture refers
					 // to its file only. Its z_order of -1 sets it apart from the profile
					 // picture's 0.
					 bm = new BitmapTexture(null,"");
				    	 bm.x = 0.0f;
			     		    bm.y = 0.0f;
						    bm.w = 1.0f;
						    bm.h = 1.0f;
	     		        bm.mode = 5;
	     		        bm.z_order=-1;
	     		        bm.visible = true;
	     		        bm.resource_file = false;
	     		        bm.filename = file;
	     		        bm.ServiceID = "profile_backgnd";
	     		        bm.touch_filtered = false;
					     
				     UserProfileView.mRenderer.bitmap_list.add(bm);
				     UserProfileView.mRenderer._mutex.unlock();
				     } catch (Exception e) {
						e.printStackTrace();
					 }
				break;

			      }
		 } catch (Exception e) {
			Log.d("actif",e.getMessage());
		}

	}
		
	/**
	 * On Yes, the edited fields are staged under *_temp keys in the source View's JSON and server
	 * action 9 is sent with that View. An empty name skips everything. A price that is not a
	 * number, such as "abc", throws NumberFormatException, which is swallowed, so nothing is sent,
	 * but the keys written before the price remain in the JSON. "12.50" is stored as 12.5.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:	         	
	        	View v1 = (View) lview.getTag();
	        	try {
	        		JSONObject jsonObj = (JSONObject) v1.getTag();
				    EditText et =(EditText)lview.findViewById(R.id.menu_name);
				    if (et.getText().toString().length() > 0)
				    {
		        	jsonObj.put("menu_name_temp", ((EditText)lview.findViewById(R.id.menu_name)).getText().toString());
		        	jsonObj.put("share", 1);
		        	jsonObj.put("menu_desc_temp", ((EditText)lview.findViewById(R.id.menu_desc_id)).getText().toString());
		        	jsonObj.put("sub_category_temp", ((EditText)lview.findViewById(R.id.sub_category)).getText().toString());
		        	jsonObj.put("price_unit_temp", Double.valueOf(((EditText)lview.findViewById(R.id.price_unit)).getText().toString()));
		        	
		        	RadioGroup myRadioGroup = (RadioGroup)lview.findViewById(R.id.myRadioGroup);
		        	// Any state other than the food button, including no selection, is saved as
		        	// DRINK.
		        	if (myRadioGroup.getCheckedRadioButtonId() == R.id.food_id)
		        	{
		        	      jsonObj.put("menu_type_temp", "FOOD");	
		        	}else
		        	{
		        		jsonObj.put("menu_type_temp", "DRINK");	
		        	}
		        	
		        	if (!userprofile.do_server_action(9,v1,null))
		     		{
		     		  userprofile.showMsg("process busy!");
		     		}else
		     	     userprofile.showMsg("Wait...");
		        	
				    }
				} catch (JSONException | NumberFormatException e) {
				}
			    	break;
	        }
	    }
	};

	/**
	 * On Yes, writes the nickname and motto into TitleView's JSON and shows them in the renderer
	 * right away, before server action 35 has replied. A JSONException skips the rest, including
	 * the server call.
	 */
	DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:	         	
	        	   JSONObject jsonObj = (JSONObject) userprofile.TitleView.getTag();
				   EditText et, et1;
			       et =(EditText)profile_edit.findViewById(R.id.nickname);
		       	   
				   try {
					jsonObj.put("nickname", et.getText().toString());
					
					et1 = (EditText)profile_edit.findViewById(R.id.user_motto);
					jsonObj.put("user_motto", et1.getText().toString());
					// hideSoftKeyboard also sets the input type to 0, so both fields stop
					// accepting typing once the dialog is confirmed.
					hideSoftKeyboard(et);
					hideSoftKeyboard(et1);
					
					
				    UserProfileView.mRenderer.profile_name = et.getText().toString();
			    	UserProfileView.mRenderer.profile_motto = et1.getText().toString();
			    	
				   if (!userprofile.do_server_action(35,userprofile.TitleView,null))
	        	   {
	        	        userprofile.showMsg("process busy!");
	        	   }else
	        	   userprofile.showMsg("Wait...");
				   } catch (JSONException e) {
				   } 
		    	  
		     break;
	      }
	  }
	};
	public static String getFileNameByUri(Context context, Uri uri)
	{
	    String filename="unknown";

	    if (uri.getScheme().toString().compareTo("content")==0)
	    {      
	        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
	        if (cursor.moveToFirst()) 
	        {
	           int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

	           Uri filePathUri = Uri.parse(cursor.getString(column_index));
	           filename = filePathUri.getPath().toString();
	        }
	    }
	    else if (uri.getScheme().compareTo("file")==0)         
	    {
	        filename = uri.getPath().toString();
	    }
	    else
	    {
	        filename = "unknown_" + uri.getLastPathSegment();
	    }

	    return filename;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is registered only while the
		// activity is resumed.
		unregisterReceiver(dataUpdateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		// Listens for the "IMG_PROFILE" action, which DataUpdateReceiver answers with an
		// upload-done message.
		IntentFilter intentFilter = new IntentFilter("IMG_PROFILE");
		registerReceiver(dataUpdateReceiver, intentFilter);
	}

	/**
	 * Hands the file to UploadService with function 7 under the given path. The call returns right
	 * away, and completion is reported through the IMG_PROFILE broadcast handled by
	 * DataUpdateReceiver.
	 */
	private void saveImage(final String filename) {
		userprofile.showMsg("Uploading profile image...wait!");
		// For userid 42, a background upload sends "function_id=7&userid=42&profile_backgnd=1",
		// and a profile picture leaves off the last parameter.
		String querystr = "function_id=" + String.valueOf(7) + "&userid=" + userid;
		// background image uploads are flagged for the server
		String query = !profile_img ? querystr + "&profile_backgnd=1" : querystr;
		Intent intent = new Intent(this, UploadService.class);
		intent.putExtra("querystr", query);
		intent.putExtra("svr_url", "apps/sc_functions.php?");
		intent.putExtra("id", 100);
		intent.putExtra("delete", false);
		intent.putExtra("title", "Profile Image...");
		intent.putExtra("filename", filename);
		Log.d("d", "saving...3.1");
		startService(intent);
	}

	/**
	 * Byte copy through a 1 KB buffer that overwrites dst. Both streams are closed in finally
	 * blocks even when a read or write throws, and the loop ends when read returns -1 at end of
	 * stream.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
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
	 * Routes each request code's result. Only RESULT_OK is acted on, and cases 150 and 160 also
	 * need a non-null data intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK_IMAGE:
			if (resultCode == RESULT_OK) {
				handleImage(data.getData());
			}
			break;
		case REQUEST_PICK_CAMERA:
			if (resultCode == RESULT_OK) {
				// When the camera was given EXTRA_OUTPUT, the returned intent often has no Uri, so
				// the file from createImageFile is used instead.
				handleImage(data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(mCurrentPhotoPath)));
			}
			break;
		case REQUEST_PICK_CROP_IMAGE:
			if (resultCode == RESULT_OK) {
				try {
					// A millisecond timestamp gives each cropped image its own name under cache/,
					// for example cache/<millis>.png. That relative name is stored in the link,
					// with the absolute path alongside it.
					String fname = "cache/" + System.currentTimeMillis() + ".png";
					File sdir = BravivexApplication.get_external_path();
					if (sdir.exists()) {
						if (!sdir.exists() && !sdir.exists()) {
							sdir.mkdir();
						}
						File dst = new File(sdir, fname);
						// Creates the cache folder on first use; without it the FileOutputStream
						// in copy would fail.
						dst.getParentFile().mkdir();
						// The crop screen's output is read from event_backgnd_crop.png in the
						// external folder, then uploaded and linked under the profile or
						// background key according to profile_img.
						File src = new File(sdir, "event_backgnd_crop.png");
						try {
							copy(src, dst);
							saveImage(dst.getAbsolutePath());
							DatabaseHandler db = BravivexApplication.getHelper(this);
							if (!profile_img) {
								db.save_link(profile_id + "_backgnd_profile", fname, dst.getAbsolutePath());
							} else {
								db.save_link(profile_id + "_profile", fname, dst.getAbsolutePath());
							}
						} catch (IOException e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Result of a venue picker: the returned venueid is put into lview's tag and the menu is
		// updated for that venue. Case 160 does the same with a menuid.
		case 150:
			try {
				if (resultCode == RESULT_OK && data != null) {
					String venueid = data.getStringExtra("venueid");
					((JSONObject) lview.getTag()).put("venueid", venueid);
					userprofile.update_menu_by_venue(lview);
				}
			} catch (JSONException e) {
			}
			break;
		case 160:
			if (resultCode == RESULT_OK && data != null) {
				try {
					String menuid = data.getStringExtra("menuid");
					((JSONObject) lview.getTag()).put("menuid", menuid);
					userprofile.update_menu(lview);
				} catch (JSONException e) {
				}
			}
			break;
		}
	}

	/**
	 * Creates a uniquely named .jpg in the app's own Pictures folder and records its path as a
	 * side effect, for the camera result.
	 */
	private File createImageFile() throws IOException {
		File image = File.createTempFile("tempFileName", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * With a GL view present, decoding runs in a LoadImageUriTask that reports back with message
	 * 912 through mUpdateHandler. Otherwise the GPUImageView in the title view replaces the
	 * profile image view, is loaded from a File or from the Uri, is set to a 1.0 ratio, and a
	 * message is scheduled 2000 ms later.
	 */
	private void handleImage(final Uri selectedImage) {
		if (UserProfileView.mGLView != null) {
			new LoadImageUriTask(selectedImage, mUpdateHandler).execute();
		} else {
			userprofile.TitleView.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
			userprofile.TitleView.findViewById(R.id.profile_img).setVisibility(View.GONE);
			mGPUImageView = (GPUImageView) userprofile.TitleView.findViewById(R.id.gpuimage);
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	protected void hideSoftKeyboard(EditText input) {
		// Input type 0 is TYPE_NULL, which stops the field from asking for a keyboard. The
		// keyboard that is open is then hidden through the field's window token.
		input.setInputType(0);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}

	/**
	 * Settings opens the same profile edit dialog as case 602. Forgot-password opens the server's
	 * lost-password page in a browser. The two image items choose profile or background through
	 * profile_img and toggle the renderer's menu_mode; the gallery and camera touches in case 330
	 * clear it again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_setting) {
			if (edited) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				profile_edit = inflater.inflate(R.layout.edit_profile, null);
				JSONObject jo = (JSONObject) userprofile.TitleView.getTag();
				((EditText) profile_edit.findViewById(R.id.nickname)).setText(jo.optString("nickname"));
				((EditText) profile_edit.findViewById(R.id.user_motto)).setText(jo.optString("user_motto"));
				builder.setView(profile_edit);
				builder.setMessage("Edit Profile")
				.setPositiveButton("Yes", dialogClickListener2)
				.setNegativeButton("No", dialogClickListener2).show();
			} else {
				userprofile.showMsg("Can't edit!");
			}
		} else if (id == R.id.action_forgot_password) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(solat_svr+"apps/wp-login.php?action=lostpassword"));
			startActivity(intent);
		} else if (id == R.id.profile_img_profile) {
			if (edited) {
				profile_img = true;
				UserProfileView.mRenderer.menu_mode = !UserProfileView.mRenderer.menu_mode;
			} else {
				userprofile.showMsg("Can't edit!");
			}
		} else if (id == R.id.profile_img_backgnd) {
			if (edited) {
				profile_img = false;
				UserProfileView.mRenderer.menu_mode = !UserProfileView.mRenderer.menu_mode;
			} else {
				userprofile.showMsg("Can't edit!");
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix is stored. Once a non-null fix arrives while a userid is known, updates stop
		// and the location is passed to the profile view if it was built.
		mCurrentLocation = location;
		if (location != null && userid.length() > 0) {
			stopLocationUpdates();
			if (userprofile != null) {
				userprofile.LocationChanged(mCurrentLocation);
			}
		}
	}
	
	   class SavingHandler extends Handler {
			public void sleep(long delayMillis) {
				// Removing pending what=0 messages first means repeated calls push the single
				// delayed message later instead of piling up.
				removeMessages(0);
				sendMessageDelayed(obtainMessage(0), delayMillis);
				
			}

			@Override
			public void handleMessage(Message msg) {
				
			}
		}
	   private class DataUpdateReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// show update message.
				
				if (intent.getAction().equals("IMG_PROFILE"))
				{   
					userprofile.showMsg("Image profile uploaded ... done!");
				}  
			}
		}
	   private class LoadImageUriTask extends LoadImageTask{

			private final Uri mUri;

			public LoadImageUriTask(Uri uri, Handler mHandler) {
				super(mHandler);
				mUri = uri;
			}

			@Override
			protected Bitmap decode(BitmapFactory.Options options)  {
				Bitmap b = null;
				try {
					InputStream is = null;
					if (mUri.getScheme().startsWith("http") || mUri.getScheme().startsWith("https")){
						is = new URL(mUri.toString()).openStream();
					}else{
						is = getContentResolver().openInputStream(mUri);
					}
					b = BitmapFactory.decodeStream(is, null, options);
			
				} catch (Exception e) {
					e.printStackTrace();
				}
				return b;
			}

			@Override
			protected int getImageOrientation() throws IOException{
				
				Log.d("WS","Get Image Orientation");

				// The MediaStore orientation column is used only when the query returns exactly
				// one row.
				Cursor cursor = getContentResolver().query(mUri, 
						new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, 
						null, null, null);

				if (cursor == null || cursor.getCount() != 1) {
					Log.d("WS","not found in MediaStore:"+mUri.getPath());
					// ExifInterface is given the Uri's path, so this fallback reads a file only
					// when that path is a real filesystem path, as for file Uris. EXIF codes for
					// 90, 180 and 270 map to degrees, and every other code counts as 0.
					ExifInterface exif = new ExifInterface(mUri.getPath());

					int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

					switch (o) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					}
					return 0;
				}
				cursor.moveToFirst();
				return cursor.getInt(0);
			}
		}

		/**
		 * Decodes in the background at the renderer's screen width. The height comes from the
		 * image's aspect ratio, and onPostExecute sends the result, which may be null, as message
		 * 912 on the main thread.
		 */
		private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

			/**
			 * mOutputWidth is the target width. mOutputHeight starts equal to it and is replaced
			 * in loadResizedImage when the orientation lookup succeeds.
			 */
			private int mOutputWidth;
			private int mOutputHeight;
			/**
			 * mScaleType starts at CENTER_CROP, and the crop branches below depend on that value.
			 */
			private int mScaleType = 0;
			private final int CENTER_CROP = 0;
			private Handler mHandler = null;

			public LoadImageTask(Handler handler) {
				mHandler = handler;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {

				mOutputWidth = (int)UserProfileView.mGLView.mRenderer.mScreenWidth;
				mOutputHeight = (int)UserProfileView.mGLView.mRenderer.mScreenWidth;

				return loadResizedImage();
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				Message msg = new Message();
				msg.what = 912;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}		
			private Bitmap loadResizedImage() {


				// decode bound
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				decode(options);
				// Height over width from the bounds pass. For 3000x4000 the ratio is 1.333, so
				// with a width of 1080 the height becomes 1440, or 810 when the image is rotated
				// 90 or 270 degrees.
				float ratio = options.outHeight / ((float)options.outWidth);

				// scaled actual size
				try {
					int orientation = getImageOrientation();
					if (orientation == 90 || orientation == 270) {
						mOutputHeight = (int)(mOutputWidth/ratio);
					}else{
						mOutputHeight = (int)(mOutputWidth * ratio);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Create and configure BitmapFactory
				int i=1;
				// Finds the largest divisor at which both sides still exceed the target in crop
				// mode. For 3000x4000 to 1080x1440, i=2 gives 1500x2000, which is larger on both
				// sides, and i=3 gives 1000, which is not, so the loop stops at 3 and i becomes 2.
				// The decoded image therefore stays large enough for the scale-and-crop step.
				while(true){
					if (!checkSize(options.outWidth/i > mOutputWidth
							, options.outHeight/i > mOutputHeight)) {
						break;
					}
					i++;
				}
				// The decrement undoes the last, failing step; the floor of 1 covers images
				// already smaller than the target.
				if (--i < 1) { i = 1; }
				final int inSampleSize = i;
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				// RGB_565 uses two bytes per pixel and has no alpha. The 32 KB temporary buffer is
				// reused by the decoder.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inTempStorage = new byte[32 * 1024];

				Bitmap source = decode(options);

				if (source == null) {
					return null;
				}

				// rotate
				source = rotateImage(source);

				// reSample size, and crop
				source = scaleBitmap(source);

				return source;

			}

			/**
			 * Scales the bitmap to the output size, center-cropping it in CENTER_CROP mode.
			 */
			private Bitmap scaleBitmap(Bitmap src) {

				// scaleSize
				int [] scaleSize = getScaleSize(src.getWidth() , src.getHeight());
				// Scales to cover the target. Both the scale and the crop recycle their input only
				// when a new bitmap was returned, so the result is never a recycled bitmap.
				Bitmap dest = Bitmap.createScaledBitmap(src, scaleSize[0], scaleSize[1], true);
				if (dest != src) {
					src.recycle();
				}
				System.gc();
				src = dest;

				// if crop
				if (mScaleType == CENTER_CROP) {
					// Crops the overflow evenly on both sides. A 1440x1440 scaled image for a
					// 1080x1440 target gives clipX 360, so it is cut from x=180 with width 1080.
					int clipX = (scaleSize[0] - mOutputWidth);
					int clipY = (scaleSize[1] - mOutputHeight);
					dest = Bitmap.createBitmap(src, clipX/2, clipY/2
							, scaleSize[0] - clipX, scaleSize[1] - clipY);
					if (dest != src) {
						src.recycle();
					}
					src = dest;
				}

				return src;
			}

			/**
			 * In crop mode, the side that overflows less is fitted exactly. For 2000x2000 to
			 * 1080x1440 the width ratio 1.85 beats the height ratio 1.39, so the height is set to
			 * 1440 and the width scales to 1440.
			 */
			private int[] getScaleSize(int width, int height) {

				boolean b;

				float srcRatio = (float)width / (float)mOutputWidth ;
				float dstRatio = (float)height / (float)mOutputHeight;

				if (mScaleType == CENTER_CROP) {
					b = (srcRatio > dstRatio);
				}else{
					b = (srcRatio < dstRatio);
				}

				float destWidth;
				float destHeight;

				if (b) {
					destHeight = mOutputHeight;
					destWidth = (destHeight/height)*width;
				}else{
					destWidth = mOutputWidth;
					destHeight = (destWidth/width)*height;
				}

				return new int[] {Math.round(destWidth), Math.round(destHeight)};
			}

			/**
			 * Crop mode needs both sides to exceed the target; the other mode needs only one.
			 */
			private boolean checkSize(boolean isWidth, boolean isHeight) {
				if (mScaleType == CENTER_CROP) {
					return (isWidth && isHeight);
				}else{
					return (isWidth || isHeight);
				}
			}
			/**
			 * exif のrotate情報を参照してBitmapを回転させる
			 */
			private Bitmap rotateImage(final Bitmap src) {

				if (src == null) {
					return null;
				}

				// If the orientation lookup throws, the unrotated source is returned. The source
				// is recycled only after the rotated copy has been created.
				Bitmap bitmap = src;
				try {
					int orientation = getImageOrientation();
					Log.d("WS","orientation:"+String.valueOf(orientation));
					if (orientation == 0) {
						return bitmap;
					}

					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight() , matrix, true);
					src.recycle();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return bitmap;
			}

			/**
			 * Subclasses return the rotation in degrees. decode must honour the options, so a
			 * bounds-only pass fills outWidth and outHeight without returning pixels.
			 */
			abstract protected int getImageOrientation() throws IOException;
			abstract protected Bitmap decode(BitmapFactory.Options options) ;
		}

}
