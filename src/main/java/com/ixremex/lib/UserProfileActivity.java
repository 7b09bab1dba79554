/*
 * Shows a user's profile through a UserProfile object and its static renderer, and turns the
 * numbered messages that reach activity_handleMessage into dialogs, activity launches, server
 * actions and renderer textures. A new profile or background picture goes through a fixed chain:
 * gallery or camera result, then handleImage, then a background LoadImageUriTask that decodes,
 * rotates and scales the image and posts message 912. That message writes crop_img.png and opens
 * CropResizeActivity, whose result is copied to a cache file, uploaded by UploadService and
 * recorded as a database link. The profile_img flag, set from the options menu before the picture
 * is chosen, decides at each step whether the image is the profile picture or the background.
 * Edits made in dialogs are written into the JSON tag of a view and then sent with
 * userprofile.do_server_action.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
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

import androidx.core.content.FileProvider;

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
 * Keeps the ids and edit permission taken from the launching intent, and the views, flags and
 * handlers that the image and edit flows share between callbacks.
 */
public class UserProfileActivity extends baseActivity {


    /**
     * Set by createImageFile and saved in onSaveInstanceState, so a camera result that returns no
     * data URI can still be resolved to the file the camera wrote.
     */
    String mCurrentPhotoPath;
    /**
     * Request codes that onActivityResult switches on; it also handles the literal codes 150 and
     * 160.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;
	private static final int REQUEST_PICK_CROP_IMAGE = 3;
    /**
     * Both come from the intent extras in onCreate and default to empty strings, so the length
     * check in onLocationChanged is safe; profile_id also prefixes the database link keys for the
     * cached pictures.
     */
    private String userid = "",profile_id = "";
    /**
     * When false, the profile and background image items and the edit dialogs only show "Can't
     * edit!", and the follow action is allowed only in this state.
     */
    private boolean edited;
    /**
     * Root of the menu edit dialog; its tag holds the tapped view, whose own tag is the menu
     * item's JSON.
     */
    private View lview=null;
	/**
	 * Base URL that the forgot-password item opens in a browser.
	 */
	private String solat_svr = "https://www.profile-host.example/";
	/**
	 * Used only when UserProfile.mGLView is null, as a preview in the title view instead of the GL
	 * path.
	 */
	private GPUImageView mGPUImageView=null;
	private SavingHandler mSavingHandler = new SavingHandler();
	/**
	 * Server base passed to the UserProfile constructor.
	 */
	private String nearby_svr = "https://www.profile-host.example/";
	/**
	 * Root of the profile edit dialog, read back by dialogClickListener2 when Yes is pressed.
	 */
	private View profile_edit=null;
	PopupMenu sub_menu=null;
	View actionmenu;
	/**
	 * True when the next picture is the profile picture, false for the background; it sets the
	 * crop aspect ratio, the upload query and the database link key.
	 */
	private boolean profile_img=false;
	/**
	 * Created on first resume and reused; registered only between onResume and onPause.
	 */
	private DataUpdateReceiver dataUpdateReceiver=null;
	Vibrator vb = null;
	/**
	 * Resolves a path-like name for a picture URI: content URIs are looked up in MediaStore's DATA
	 * column, file URIs give their path, and any other scheme gives "unknown_" plus the last path
	 * segment.
	 */
	public static String getFileNameByUri(Context context, Uri uri)
	{
		String filename="unknown";//default fileName
		Uri filePathUri = uri;
		// If the query finds no row, filename keeps its default "unknown".
		if(uri.getScheme().toString().compareTo("content")==0)
		{
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst())
			{
				// getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
				// such column, instead of returning -1.
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);//Instead of "MediaStore.Images.Media.DATA" can be used "_data"
				filePathUri = Uri.parse(cursor.getString(column_index));
				filename = filePathUri.getPath().toString();
			}
		}
		else if(uri.getScheme().compareTo("file")==0)
		{
			filename = filePathUri.getPath().toString();
		}
		else
		{
			filename = filename+"_" + filePathUri.getLastPathSegment();
		}
		return filename;
	}
    /**
     * Only built in onCreate when the intent has extras; every handler below uses it without a
     * null check.
     */
    private UserProfile userprofile;

    /**
     * All branches run inside one try, so any exception, such as a cast of msg.obj to the wrong
     * type, is caught and logged under the "actif" tag instead of being thrown.
     */
    @Override
    protected void activity_handleMessage(Message msg) {
        try {
            // Message 62 fills the EditText in msg.obj from userprofile.jarray, but only when the
            // array has items and an EditText was passed.
            if (msg.what==62) {
                if (userprofile.jarray.length() > 0 && msg.obj != null)
                    userprofile.softnetclass.show_user_info(userprofile.jarray, (EditText) msg.obj);
            }else if (msg.what == 300) {
                // Message 300 opens the menu edit dialog; msg.obj is the tapped view and its tag
                // is the menu item's JSON, used to prefill the fields.
                View v = (View)msg.obj;
                JSONObject item = (JSONObject) v.getTag();
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
                alert.setMessage("Editing");
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                lview = inflater.inflate(R.layout.menu_edit_layout, null);
                // Keeps the tapped view on the dialog so dialogClickListener can reach its JSON
                // after Yes is pressed.
                lview.setTag(v);
                CheckBox share_chkbox = (CheckBox) lview.findViewById(R.id.id_share);
                EditText editText=(EditText)lview.findViewById(R.id.menu_name);
                editText.setText(item.optString("name"));
                // The share box is hidden; the positive handler always stores share as 1.
                share_chkbox.setVisibility(View.GONE);

                editText=(EditText)lview.findViewById(R.id.menu_desc_id);
                if (editText!=null) {
                    editText.setText(item.optString("menu_desc"));
                }

                editText=(EditText)lview.findViewById(R.id.sub_category);
                if (editText!=null) {
                    editText.setText(item.optString("sub_category"));
                }
                RadioGroup rbg = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
                // Any category other than "FOOD", including a missing one (optString gives ""),
                // selects the drink button.
                String sval = item.optString("menu_category");
                if (sval.equals("FOOD"))
                    rbg.check(R.id.food_id);
                else
                    rbg.check(R.id.drink_id);
                editText=(EditText)lview.findViewById(R.id.price_unit);
                editText.setText(item.optString("price_unit"));

                alert.setView(lview);
                // This second setMessage replaces the "Editing" text set earlier.
                alert.setMessage("Edit Menu")
                        .setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
                return;
            }else if (msg.what==330) {
                // Message 330 carries the touched TextureObject; its id picks the action, and the
                // vibration at the end runs for every id, even one that matches no branch.
                TextureObject item = (TextureObject) msg.obj;
                if (item.id.equals("follow")) {
                    // Following is offered only when viewing someone else's profile (edited
                    // false), while no load is running and after the profile data has loaded.
                    if (!edited) {
                        if (!userprofile.bloading) {
                            if (userprofile.data_loaded) {
                                userprofile.command_type = 19;
                                // When access is denied and the user is not yet following, the
                                // label changes to "Requesting" and action 85 is sent instead of
                                // 19; a false return from do_svr_action means another request is
                                // still running.
                                if (userprofile.access_denied==true && userprofile.following==false) {
                                    UserProfile.mRenderer.tm.putText("follow_label","Requesting");
                                    if (!userprofile.do_svr_action(85, null, null, true))
                                        userprofile.showMsg("process busy!");
                                }else if (!userprofile.do_svr_action(19, null, null, true))
                                    userprofile.showMsg("process busy!");
                            }
                        }
                    }
                } else if (item.id.equals("gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                    // Clears the renderer's menu_mode as the gallery opens.
                    UserProfile.mRenderer.menu_mode = false;
                } else if (item.id.equals("camera")) {
                    Log.d("actif","camera....");
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(this,getResources().getString(R.string.file_provider),photoFile) );
                        }else {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        }
                        startActivityForResult(takePictureIntent, REQUEST_PICK_CAMERA);
                    }
                    UserProfile.mRenderer.menu_mode = false;
                }else if (item.id.equals("event")) {
                    // Event, post and menu lists wait for loading to end; follower and following
                    // lists below are requested without that check.
                    if (!userprofile.bloading) {
                        userprofile.get_event_list();
                    }
                }else if (item.id.equals("post")) {
                    if (!userprofile.bloading) {
                        userprofile.get_my_posting();
                    }
                }else if (item.id.equals("follower")) {
                    userprofile.get_follower();
                }else if (item.id.equals("following")) {
                    userprofile.get_following();
                } else if (item.id.equals("menu")) {
                    if (!userprofile.bloading) {
                        userprofile.get_menu_list();
                    }
                }
                vb.vibrate(150);
                return;
			}else if (msg.what==345) {
				// Message 345 opens ActivityGallery for this profile at the current location;
				// mCurrentLocation is set in onLocationChanged, and if no fix has arrived yet the
				// getLatitude call throws and the outer catch logs it.
				Intent intent = new Intent(this, ActivityGallery.class);
				intent.putExtra("camera",false);
				intent.putExtra("target_id",profile_id);
				intent.putExtra("lat",mCurrentLocation.getLatitude());
				intent.putExtra("lng",mCurrentLocation.getLongitude());
				intent.putExtra("userid",userid);
				startActivity(intent);
			} else if (msg.what==3000) {
                // Messages 3000 and 3001 are handled the same way: the EditText carries the
                // JSONArray to show in its own tag.
                EditText editText = (EditText)msg.obj;
                JSONArray jarray = (JSONArray)editText.getTag();
                userprofile.softnetclass.show_user_info(jarray,editText);
                return;
            } else if (msg.what==3001) {
                EditText editText = (EditText)msg.obj;
                JSONArray jarray = (JSONArray)editText.getTag();
                userprofile.softnetclass.show_user_info(jarray,editText);
                return;
            } else if (msg.what==600) {
                // Message 600 opens ActivityCamera2 under REQUEST_PICK_CAMERA, so its result goes
                // through the same camera branch of onActivityResult as the system camera.
                Intent intent = new Intent(this, ActivityCamera2.class);
                intent.putExtra("camera",true);
                startActivityForResult(intent, REQUEST_PICK_CAMERA);
            } else if (msg.what==601) {
                // Message 601 opens the gallery like the "gallery" touch, but leaves menu_mode
                // unchanged.
                Intent intent = new Intent(Intent.ACTION_PICK);   // Application will receive it and will open activity for getting picture
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK_IMAGE);
            } else if (msg.what==602) {
                // Message 602 builds the same profile edit dialog as the settings item in
                // onOptionsItemSelected.
                if (edited) {
    		        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    profile_edit = inflater.inflate(R.layout.edit_profile, null);
                    JSONObject item = (JSONObject) userprofile.TitleView.getTag();
                    EditText editText=(EditText)profile_edit.findViewById(R.id.nickname);
                    editText.setText(item.optString("nickname"));
                    editText=(EditText)profile_edit.findViewById(R.id.user_motto);
                    editText.setText(item.optString("user_motto"));
                    alert.setView(profile_edit);
		            alert.setMessage("Edit Profile")
		                    .setPositiveButton("Yes", dialogClickListener2)
		                    .setNegativeButton("No", dialogClickListener2).show();
                } else {
                	userprofile.showMsg("Can't edit!");
                }
                return;
            } else if (msg.what==911) {
                // show the profile picture as a circle, caching it to a file when no linked file exists
                Bitmap profileBitmap = (Bitmap)msg.obj;
                // The link lookup decides the source: with a linked file, a null msg.obj is
                // decoded from that file; without one, only the passed bitmap is used. Either way
                // the bitmap is made circular before it becomes a texture.
                DatabaseHandler dbhelper = BravivexApplication.getHelper(this);
                File Imagefolder = BravivexApplication.get_external_path();
                String filename = dbhelper.get_link_file_by_id(profile_id+"_profile");
                boolean exists;
                if (filename.length()>0) {
                    File file = new File(Imagefolder, filename);
                    // exists records whether the linked file is on disk; it stays false when there
                    // is no link, so the bitmap is cached below.
                    exists = file.exists();
                    if (profileBitmap==null)
                        profileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(profileBitmap);
                    // The original is recycled only when a new bitmap came back, because recycling
                    // the returned object itself would leave nothing to draw.
                    if (circleBitmap!=profileBitmap) {
                        profileBitmap.recycle();
                        profileBitmap = circleBitmap;
                    }
                } else {
                    if (profileBitmap!=null) {
                        Bitmap circleBitmap = GLClockDesign.getCirclularBitmap(profileBitmap);
                        if (circleBitmap!=profileBitmap) {
                            profileBitmap.recycle();
                            profileBitmap = circleBitmap;
                        }
                    }
                    exists = false;
                }
                // The fallback name is fixed, so each save replaces the previous profile.png;
                // exists becomes true only after the write succeeds.
                if (!exists && profileBitmap!=null) {
                    filename = "profile.png";
                    File file = new File(Imagefolder, filename);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        exists = true;
                    } catch (IOException e) {
                    }
                }
                if (exists) {
                    try {
                        // The renderer's _mutex is held around the append to bitmap_list.
                        UserProfile.mRenderer._mutex.lock();
                        BitmapTexture texture = new BitmapTexture(null, "");
                        // When a bitmap is at hand it is attached and reinit is cleared; otherwise
                        // only the filename identifies the image.
                        if (profileBitmap!=null)
                            texture.bmp = profileBitmap;
                        texture.x = 0.0f;
                        texture.y = 0.0f;
                        texture.w = 1.0f;
                        texture.h = 1.0f;
                        texture.mode = 5;
                        // The profile picture uses z_order 0 and the background in message 913
                        // uses -1.
                        texture.z_order = 0;
                        texture.visible = true;
                        texture.resource_file = false;
                        texture.filename = filename;
                        texture.ServiceID = "profile_img";
                        texture.touch_filtered = false;
                        if (profileBitmap!=null)
                            texture.reinit = false;
                        UserProfile.mRenderer.bitmap_list.add(texture);
                        UserProfile.mRenderer._mutex.unlock();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            } else if (msg.what==913) {
                // show the profile background, caching it to a file when no linked file exists
                Bitmap backgndBitmap = (Bitmap)msg.obj;
                DatabaseHandler dbhelper = BravivexApplication.getHelper(this);
                File Imagefolder = BravivexApplication.get_external_path();
                String filename = dbhelper.get_link_file_by_id(profile_id+"_backgnd_profile");
                boolean exists;
                if (filename.length()>0) {
                    exists = new File(Imagefolder, filename).exists();
                    if (exists && backgndBitmap!=null)
                        backgndBitmap.recycle();
                } else {
                    exists = false;
                }
                if (!exists && backgndBitmap!=null) {
                    filename = "profile_backgnd.png";
                    File file = new File(Imagefolder, filename);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        backgndBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        exists = true;
                    } catch (IOException e) {
                    }
                }
                if (exists) {
                    try {
                        UserProfile.mRenderer._mutex.lock();
                        BitmapTexture texture = new BitmapTexture(null, "");
                        texture.x = 0.0f;
                        texture.y = 0.0f;
                        texture.w = 1.0f;
                        texture.h = 1.0f;
                        texture.mode = 5;
                        texture.z_order = -1;
                        texture.visible = true;
                        texture.resource_file = false;
                        texture.filename = filename;
                        texture.ServiceID = "profile_backgnd";
                        texture.touch_filtered = false;
                        UserProfile.mRenderer.bitmap_list.add(texture);
                        UserProfile.mRenderer._mutex.unlock();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            } else if (msg.what==912) {
                // save the resized bitmap and pass it on for cropping
                Bitmap croppedImage = (Bitmap)msg.obj;
                // A null bitmap from a failed decode makes compress throw NullPointerException,
                // which the outer catch at the end of this block prints.
                try {
                	File Imagefolder = BravivexApplication.get_external_path();
                     String filename = "crop_img.png";
                     File file = new File(Imagefolder, filename);
                     try {
                         FileOutputStream out = new FileOutputStream(file);
                         croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                         out.flush();
                         out.close();
                         Intent intent = new Intent(UserProfileActivity.this, CropResizeActivity.class);
                         intent.putExtra("file", "crop_img.png");
                         intent.putExtra("width_ratio",0.8f);
                         // The profile picture is cropped square; the background uses the screen's
                         // width over height, for example 1080 by 1920 gives 0.5625.
                         if (profile_img==true) 
                        	 intent.putExtra("aspect_ratio", 1.0f);
                         else
                        	 intent.putExtra("aspect_ratio", UserProfile.mRenderer.mScreenWidth/UserProfile.mRenderer.mScreenHeight);
                         intent.putExtra("min_width_ratio",0.65f);
                         startActivityForResult(intent, REQUEST_PICK_CROP_IMAGE);
                     } catch (IOException e) {
                     }
                    // The bitmap is recycled once the write has been tried, whether or not it
                    // succeeded, since the crop step works from the file.
                    croppedImage.recycle();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.d("actif",e.getMessage());
        }
    };

    /**
     * On Yes, copies the nickname and motto into the JSON tag of userprofile.TitleView, hides the
     * keyboard, updates the renderer's profile_name and profile_motto and sends action 35 with
     * TitleView; the renderer text changes even if the server reports busy.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	View v = userprofile.TitleView;
                    JSONObject item = (JSONObject) v.getTag();
                    EditText editText=(EditText)profile_edit.findViewById(R.id.nickname);
                    try {
                        item.put("nickname",editText.getText().toString());
                        editText=(EditText)profile_edit.findViewById(R.id.user_motto);
                        item.put("user_motto",editText.getText().toString());
                        EditText tmpEditText = (EditText)profile_edit.findViewById(R.id.nickname);
                        // hideSoftKeyboard also sets the field's input type to TYPE_NULL.
                        hideSoftKeyboard(tmpEditText);
                        tmpEditText = (EditText)profile_edit.findViewById(R.id.user_motto);
                        hideSoftKeyboard(tmpEditText);
                        UserProfile.mRenderer.profile_name = ((EditText)profile_edit.findViewById(R.id.nickname)).getText().toString();
                        UserProfile.mRenderer.profile_motto = ((EditText)profile_edit.findViewById(R.id.user_motto)).getText().toString();
                        if (!userprofile.do_server_action(35, userprofile.TitleView, null)) {
                            userprofile.showMsg("process busy!");
                        }else
                            userprofile.showMsg("Wait...");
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
     * On Yes, writes the dialog's values into the tapped view's JSON under *_temp keys and sends
     * action 9 with that view; an empty name does nothing.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                	View v = (View )lview.getTag();
                    JSONObject item = (JSONObject) v.getTag();
                    EditText editText=(EditText)lview.findViewById(R.id.menu_name);
                    if (editText.getText().toString().length()>0){
                        try {
                            item.put("menu_name_temp",editText.getText().toString());
                            item.put("share",1);
                            editText=(EditText)lview.findViewById(R.id.menu_desc_id);
                            item.put("menu_desc_temp",editText.getText().toString());
                            editText=(EditText)lview.findViewById(R.id.sub_category);
                            item.put("sub_category_temp",editText.getText().toString());
                            editText=(EditText)lview.findViewById(R.id.price_unit);
                            // A price that is not a number throws NumberFormatException, caught
                            // silently, so nothing is sent, but the keys already put above stay on
                            // the item.
                            item.put("price_unit_temp", Double.parseDouble(editText.getText().toString()));
                            RadioGroup rbg=(RadioGroup)lview.findViewById(R.id.myRadioGroup);
                            // Any checked id other than the food button, including none checked,
                            // stores "DRINK".
                            if (rbg.getCheckedRadioButtonId() == R.id.food_id) {
                                item.put("menu_type_temp","FOOD");
                            } else {
                                item.put("menu_type_temp","DRINK");
                            }
                            if (!userprofile.do_server_action(9, v, null)) {
                                userprofile.showMsg("process busy!");
                            }else
                                userprofile.showMsg("Wait...");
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
     * mCurrentPhotoPath is restored first, so a camera result that arrives after the activity was
     * recreated can still find the photo file.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        setContentView(R.layout.user_profile);
        Log.d("actif","user_profile:1");
        vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Log.d("actif","user_profile:2");
        activate_ads();
        Log.d("actif","user_profile:3");
        Bundle extras = getIntent().getExtras();
        actionBar.setSubtitle("User Profile");
        Log.d("actif","user_profile:4");
        if (extras != null) {
            Log.d("actif","user_profile:5");
        	// Extras without these keys give empty strings.
        	userid = extras.getString("userid", "");
            Log.d("actif","user_profile:6" + userid);
            profile_id = extras.getString("profile_id", "");
            if (profile_id == null) Log.d("prof","null");
            else Log.d("prof1",profile_id);
            edited = extras.getBoolean("edit",false);
			// userprofile and its wiring exist only when extras are present.
			userprofile = new UserProfile(this,findViewById(android.R.id.content),profile_id,nearby_svr);
            userprofile.userid = userid;
            userprofile.profile_id = profile_id;
			// The same handler is given to LoadImageUriTask, whose 912 result is handled in
			// activity_handleMessage.
			userprofile.mHandler = mUpdateHandler;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			// "MY" is used when no country code has been stored.
			userprofile.country_code = sharedPref.getString("countrycode", "MY");
			userprofile.firstLoad();
			// UserProfile.mRenderer is a static field, read here after firstLoad.
			UserProfile.mRenderer.mMsgHandler = mUpdateHandler;
			userprofile.edited = edited;
        }
    }
    
    /**
     * The photo path is saved because the activity may be destroyed while the camera app runs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    /**
     * Starts UploadService with the file and a query such as "function_id=7&userid=42", with
     * "&profile_backgnd=1" added when profile_img is false; the IMG_PROFILE receiver registered in
     * onResume shows the completion message.
     */
    private void saveImage(final String filename) {
    	userprofile.showMsg("Uploading profile image...wait!");
    	String querystr = "function_id="+String.valueOf(7)+"&userid="+userid;
    	if (profile_img==false) {
    		querystr = querystr+"&profile_backgnd=1";
    	}
        Intent i = new Intent(this, UploadService.class);
        i.putExtra("querystr",querystr);
        i.putExtra("svr_url","apps/sc_functions.php?");
        i.putExtra("id",100);
        i.putExtra("delete", false);
        i.putExtra("title", "Profile Image...");
        i.putExtra("filename", filename);
		Log.d("d","saving...3.1");
        startService(i);
    };
    
    /**
     * Copies a file through a 1 KB buffer; a 2500-byte file is written as 1024, 1024 and 452
     * bytes, and read returns -1 at the end, which stops the loop.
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
                // The output is closed in its own finally and the input in the outer one, so both
                // are closed even when a write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

	/**
	 * Routes the results of the gallery, camera, crop and the two menu pickers.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_PICK_IMAGE:
				// When an Image is picked
				if (resultCode == RESULT_OK) {
					// With RESULT_OK the picker is expected to return an intent with a URI.
					final Uri selectedImage = data.getData();
                    handleImage(selectedImage);
				}
				break;
			case REQUEST_PICK_CAMERA:
				// When an Image is taken
				if (resultCode == RESULT_OK && ((data != null && data.getData() != null) || mCurrentPhotoPath != null)) {
					final Uri selectedImage = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(mCurrentPhotoPath));
    				handleImage(selectedImage);
				}
				break;
			case REQUEST_PICK_CROP_IMAGE:
				if (resultCode == RESULT_OK) {
					try {
	                    // The cropped image is copied from event_backgnd_crop.png in the external
	                    // folder to a new cache/<millis>.png file, uploaded, and linked under the
	                    // key that message 911 or 913 looks up.
	                    String filename = "cache/"+System.currentTimeMillis()+".png";
						File Imagefolder = BravivexApplication.get_external_path();
	                    // Nothing is copied unless the external folder already exists.
	                    if(Imagefolder.exists())
	                    {
	                    	if (!Imagefolder.exists()) {
	                    		if (!Imagefolder.exists())
	                    			Imagefolder.mkdir();
	                    	}
	                    	File file = new File(Imagefolder, filename);
	                    	// Creates the cache subfolder on first use; mkdir makes only that one
	                    	// level.
	                    	file.getParentFile().mkdir();
	                    	File file1 = new File(Imagefolder, "event_backgnd_crop.png");
	                    	try {
	                    		copy(file1,file);
                                saveImage(file.getAbsolutePath());
                                DatabaseHandler dbhelper = BravivexApplication.getHelper(this);
                                // The link key ends in "_backgnd_profile" for the background and
                                // "_profile" for the profile picture.
                                if (profile_img==false) {
                                    dbhelper.save_link(profile_id+"_backgnd_profile", filename, file.getAbsolutePath());
                                } else
                                    dbhelper.save_link(profile_id+"_profile", filename, file.getAbsolutePath());
							} catch (IOException e) {
	                        }
	                    }
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Codes 150 and 160 return a venue or menu id, stored in the JSON read from lview's
			// tag before the matching update call.
			case 150:
            	if (resultCode == RESULT_OK && data!=null ) {
            		String venueid = data.getStringExtra("venueid");
                    try {
						JSONObject item= (JSONObject) lview.getTag();
						item.put("venueid",venueid);
						userprofile.update_menu_by_venue(lview);
					} catch (JSONException e) {
					}
            	}
				break                                    ;
			case 160:
            	if (resultCode == RESULT_OK && data!=null ) {
            		String menuid = data.getStringExtra("menuid");
                    try {
						JSONObject item= (JSONObject) lview.getTag();
						item.put("menuid",menuid);
						userprofile.update_menu(lview);
					} catch (JSONException e) {
					}
            	}
				break;
		}
	}
    
    /**
     * createTempFile adds a unique string between prefix and suffix, so each call gives a new file
     * in the app's external pictures folder; its path is kept in mCurrentPhotoPath.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "tempFileName";
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    
    /**
     * With a GL view, decoding runs on a background task that ends in message 912; without one,
     * the image is shown at a 1:1 ratio in the title view's GPUImageView instead.
     */
    private void handleImage(final Uri selectedImage) {
    	if (UserProfile.mGLView!=null) {
			new LoadImageUriTask(selectedImage,mUpdateHandler).execute();
    	} else {
    		userprofile.TitleView.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
    		userprofile.TitleView.findViewById(R.id.profile_img).setVisibility(View.GONE);
    		mGPUImageView = (GPUImageView) userprofile.TitleView.findViewById(R.id.gpuimage);
    		if (mGPUImageView!=null) {
        		// File URIs are passed as File objects and other schemes as URIs.
        		if (ContentResolver.SCHEME_FILE.equals(selectedImage.getScheme())) {
        			mGPUImageView.setImage(new File(selectedImage.getPath()));
                } else {
                	mGPUImageView.setImage(selectedImage);
                }
        		mGPUImageView.setRatio(1.0f);
        		// Queues a message 0 two seconds ahead; SavingHandler.handleMessage does nothing
        		// with it.
        		mSavingHandler.sleep(2000);
    		}
    	}
    }

    /**
     * sleep removes any pending message 0 before queueing a new one, so repeated calls keep only
     * one.
     */
    class SavingHandler  extends Handler {

        public void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
    
    
    /**
     * Runs in the background: subclasses supply decode and getImageOrientation, and the base class
     * sizes, rotates and scales the image to the screen width.
     */
    private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

    	private int mOutputWidth;
    	private int mOutputHeight;
    	
        protected abstract int getImageOrientation() throws IOException;
        protected abstract Bitmap decode(Options options);

        
        private int mScaleType = 0;
        /**
         * Both fields are private and only set here to 0, so the CENTER_CROP branches are the ones
         * taken.
         */
        private int CENTER_CROP = 0;
        
        public LoadImageTask(Handler h) {
        	mHandler = h;
        }
        
        /**
         * Height starts equal to width and is recomputed from the image's aspect in
         * loadResizedImage; it stays square only if reading the orientation fails.
         */
        protected Bitmap doInBackground(Void... params) {
    		mOutputWidth = (int)UserProfile.mGLView.mRenderer.mScreenWidth;
    		mOutputHeight = (int)UserProfile.mGLView.mRenderer.mScreenWidth;
            return loadResizedImage();
        }

        private Handler mHandler = null;
        
        
        /**
         * Runs on the main thread and posts the bitmap, or null on failure, as message 912.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            Message msg = new Message();
            msg.what = 912;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }

        /**
         * A bounds-only decode reads the size, the output height follows the aspect (swapped for
         * 90 or 270 degrees), and a sample size is chosen. Example: a 4000x3000 photo, 1080 screen
         * width, no rotation gives ratio 0.75 and output 1080x810.
         */
        private Bitmap loadResizedImage() {
            Options options = new Options();
            options.inJustDecodeBounds = true;
            decode(options);
            float imageRatio = options.outHeight / (float) options.outWidth;
            int degreesRotated = 0;
            try {
                degreesRotated = getImageOrientation();
                if (degreesRotated == 90 || degreesRotated == 270) {
                    mOutputHeight = (int) (mOutputWidth / imageRatio);
                } else {
                    mOutputHeight = (int) (mOutputWidth * imageRatio);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            int scale = 1;
            // With CENTER_CROP the loop runs while both sides are larger than the output: for
            // 4000x3000 against 1080x810, scale 3 gives 1333x1000, still larger, while scale 4
            // gives 1000x750, so the loop stops at 4.
            while (checkSize(options.outWidth / scale > mOutputWidth, options.outHeight / scale > mOutputHeight)) {
                scale++;
            }
            // Steps back to the last scale where both sides still covered the output (3 in the
            // example), and clamps to 1 when even full size does not; BitmapFactory rounds
            // inSampleSize down to a power of two, so 3 samples by 2.
            scale--;
            if (scale < 1) {
                scale = 1;
            }
            options = new Options();
            options.inSampleSize = scale;
            // RGB_565 uses 2 bytes per pixel instead of 4; inTempStorage gives the decoder a 32 KB
            // work buffer.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inTempStorage = new byte[32 * 1024];

            Bitmap unScaledBitmap = decode(options);
            if (unScaledBitmap == null) {
                return null;
            }
            // The image is rotated before scaling, so the scale and crop see the displayed
            // orientation.
            unScaledBitmap = rotateImage(unScaledBitmap);
            return scaleBitmap(unScaledBitmap);
        }
        
        /**
         * Scales so the image covers the output, then crops the overflow evenly from both sides;
         * each replaced bitmap is recycled only when a new object came back.
         */
        private Bitmap scaleBitmap(Bitmap unScaledBitmap) {
            int[] scaleSize = getScaleSize(unScaledBitmap.getWidth(), unScaledBitmap.getHeight());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(unScaledBitmap, scaleSize[0], scaleSize[1], true);
            if (scaledBitmap != unScaledBitmap) {
            	unScaledBitmap.recycle();
            	unScaledBitmap = scaledBitmap;
            }
            System.gc();

            if (mScaleType == CENTER_CROP) {
                // For example a 1440x810 scaled image with a 1080x810 output gives diffX 360, so
                // 180 pixels are cut from each side.
                int diffX = scaleSize[0] - mOutputWidth;
                int diffY = scaleSize[1] - mOutputHeight;

                scaledBitmap = Bitmap.createBitmap(unScaledBitmap, diffX / 2, diffY / 2, scaleSize[0] - diffX, scaleSize[1] - diffY);
                if (scaledBitmap != unScaledBitmap) {
                	unScaledBitmap.recycle();
                	unScaledBitmap = scaledBitmap;
                }
            }
            return unScaledBitmap;
        }
        
        /**
         * For centre crop it scales to height when the width ratio is larger, so the other side
         * overshoots. Example: 2000x1500 against 1080x810 gives equal ratios of about 1.85, so
         * width is used: 1080 and 1080/2000*1500 = 810.
         */
        private int[] getScaleSize(int sourceWidth, int sourceHeight) {

            float widthRatio = (float) sourceWidth / mOutputWidth;
            float heightRatio = (float) sourceHeight / mOutputHeight;
            boolean scaleToHeight = mScaleType == CENTER_CROP ? widthRatio > heightRatio : widthRatio < heightRatio;

            float newWidth;
            float newHeight;
            if (scaleToHeight){
                newHeight = mOutputHeight;
                newWidth = newHeight / sourceHeight * sourceWidth;
            } else {
                newWidth = mOutputWidth;
                newHeight = newWidth / sourceWidth * sourceHeight;
            }
            return new int[]{Math.round(newWidth), Math.round(newHeight)};
        }

        /**
         * Centre crop needs both sides over the output to keep shrinking; the other mode stops as
         * soon as neither side is over.
         */
        private boolean checkSize(boolean overWidth, boolean overHeight) {
            if(mScaleType == CENTER_CROP){
                return overWidth && overHeight;
            } else {
                return overWidth || overHeight;
            }
        }

        /**
         * Reads the orientation again and rotates by it; 0 returns the input unchanged, and on
         * IOException the unrotated bitmap is kept.
         */
        private Bitmap rotateImage(Bitmap unscaledBitmap) {
        	if (unscaledBitmap==null)
        		return null;
            try {
                int degs = getImageOrientation();
                Log.d("WS","orientation:"+String.valueOf(degs));
                if (degs==0) {
                	return unscaledBitmap;
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(degs);
                // The rotated copy is filtered and the source is recycled right after, so the
                // caller must use the returned bitmap.
                Bitmap result = Bitmap.createBitmap(unscaledBitmap, 0, 0, unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), matrix, true);
            	unscaledBitmap.recycle();
                unscaledBitmap = result;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return unscaledBitmap;
        }
    }
    
    private class LoadImageUriTask extends LoadImageTask {

        private final Uri mUri;

        public LoadImageUriTask(Uri uri,Handler h) {
            super(h);
            mUri = uri;
        }

        /**
         * Called twice per load, once for bounds and once for pixels, each time opening a new
         * stream; any exception gives null.
         */
        protected Bitmap decode(Options options) {
            try {
            	InputStream is = null;
            	if (mUri.getScheme().startsWith("http")||mUri.getScheme().startsWith("https")) {
            		String svr_url = mUri.toString();
            		// On API 20 and below, every "https" in the URL string is replaced by "http"
            		// before it is opened.
            		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT_WATCH) {
            			svr_url = svr_url.replace("https", "http");
            			Log.e("api19","url:"+svr_url);
					}
            		URL url_connect = new URL(svr_url);
            		is = url_connect.openStream();
            	} else {
            		// Non-http schemes such as content and file go through the ContentResolver.
            		ContentResolver resolver = getContentResolver();
            		is = resolver.openInputStream(mUri);
            	}
            	return BitmapFactory.decodeStream(is, null, options);
            } catch(Exception e) {
            	e.printStackTrace();
            }
            return null;
        }

        /**
         * Uses MediaStore's orientation column when the query returns exactly one row; otherwise
         * reads EXIF from the URI's path, where any value other than 90, 180 or 270, including the
         * flip tags, counts as 0.
         */
        protected int getImageOrientation() throws IOException {
        	Log.d("WS","Get Image Orientation");
            Cursor cursor = getContentResolver().query(mUri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

            if (cursor!=null && cursor.getCount() == 1){
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            Log.d("WS","not found in MediaStore:"+mUri.getPath());
            ExifInterface ei = new ExifInterface(mUri.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_90:
	            	return 90;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	            	return 180;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	            	return 270;
            }
            return 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Setting TYPE_NULL before hiding keeps the field from opening the keyboard again.
     */
    protected void hideSoftKeyboard(EditText editText) {
        editText.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The checks are separate if statements, not else-if, so each id is tested in turn before the
     * call to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_setting) {
            if (edited) {
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                profile_edit = inflater.inflate(R.layout.edit_profile, null);
                JSONObject item2 = (JSONObject) userprofile.TitleView.getTag();
                EditText editText=(EditText)profile_edit.findViewById(R.id.nickname);
                editText.setText(item2.optString("nickname"));
                editText=(EditText)profile_edit.findViewById(R.id.user_motto);
                editText.setText(item2.optString("user_motto"));
                alert.setView(profile_edit);
                alert.setMessage("Edit Profile")
                        .setPositiveButton("Yes", dialogClickListener2)
                        .setNegativeButton("No", dialogClickListener2).show();
            } else {
                userprofile.showMsg("Can't edit!");
            }
        }
        if (id == R.id.action_forgot_password) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(solat_svr+"apps/wp-login.php?action=lostpassword&error=invalidkey"));
            startActivity(webIntent);
        }
        // Choosing the profile or background item sets profile_img and toggles menu_mode; the flag
        // must be set here before a picture is picked, because the crop ratio, upload query and
        // link key all read it later.
        if (id == R.id.profile_img_profile) {
            if (edited) {
            	profile_img = true;
            	UserProfile.mRenderer.menu_mode = !UserProfile.mRenderer.menu_mode;
            } else {
            	userprofile.showMsg("Can't edit!");
            }
        }
        if (id == R.id.profile_img_backgnd) {
            if (edited) {
            	profile_img = false;
            	UserProfile.mRenderer.menu_mode = !UserProfile.mRenderer.menu_mode;
            } else {
            	userprofile.showMsg("Can't edit!");
            }
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * The location is stored even when null; the first non-null fix stops updates only when a user
     * id is set, and is passed to the profile.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        if (location!= null && userid.length()>0) {
            stopLocationUpdates();
            if (userprofile != null) {
                userprofile.LocationChanged(mCurrentLocation);
            }
        }
    }
    
    /**
     * Pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        //unregister our receiver
		unregisterReceiver(this.dataUpdateReceiver);
    }

    
    /**
     * The receiver listens for IMG_PROFILE only while the activity is resumed, so a broadcast sent
     * while it is paused is not shown.
     */
    @Override
    public void onResume() {
        super.onResume();
		
		if (this.dataUpdateReceiver==null) this.dataUpdateReceiver = new DataUpdateReceiver();

        //register the receiver
        IntentFilter intentFilter = new IntentFilter("IMG_PROFILE");

        registerReceiver(this.dataUpdateReceiver, intentFilter);
    }    
    
    
    /**
     * Shows the upload-complete message when the IMG_PROFILE broadcast arrives.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("IMG_PROFILE")) {
                    userprofile.showMsg("Image profile uploaded ... done!");
                }
            }
		}
}
