/*
 * Shows a saved profile through a SavedProfile instance and acts on the numbered messages passed
 * to activity_handleMessage by opening image pickers, edit dialogs and GetMenu screens. A camera
 * or gallery image comes back through onActivityResult to handleImage, which shows it in the
 * GPUImageView. Two seconds later SavingHandler calls saveImage, which hands that view and an
 * UploadService intent to GPUImageFilterTools.saveToPictures. The IMG_PROFILE broadcast, listened
 * for between onResume and onPause, reports that the upload finished. Menu and profile edits are
 * written into the JSONObject tags of views and sent with userprofile.do_server_action, and the
 * lview field carries the view under edit from the message that starts an edit to the dialog or
 * result that finishes it.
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
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedActivity extends baseActivity 
{
	/**
	 * Request codes for the gallery and camera pickers; onActivityResult also handles the fixed
	 * codes 150 and 160 from the GetMenu launches.
	 */
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_PICK_CAMERA = 2;
	private String userid="";
	private String profile_id="";
	/**
	 * Shared hand-off between steps. After messages 302 and 303 it holds the clicked menu view,
	 * whose tag is the menu JSON. After message 300 it holds the inflated edit dialog layout,
	 * whose tag is the clicked view.
	 */
	private View lview=null;
	private String solat_svr="https://www.server.example/";
	/**
	 * Set in handleImage and read by saveImage, so an upload only has a view to save after an
	 * image has been picked.
	 */
	private GPUImageView mGPUImageView=null;
	private SavingHandler mSavingHandler = new SavingHandler();
	private String nearby_svr="https://www.server.example/";
	private SavedProfile userprofile;
	/**
	 * Taken from the "edit" extra (false when absent) and gates both ways of opening the profile
	 * edit dialog.
	 */
	private boolean edited;
	private View profile_edit=null;
	private DataUpdateReceiver dataUpdateReceiver=null;
	
    @Override    
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile);
        
        activate_ads();
        
        Bundle extras = getIntent().getExtras(); 
		 
        actionBar.setSubtitle("Saved Post");
        
		// Without extras no SavedProfile is created and userid stays empty, so onLocationChanged
		// never forwards a location.
		if(extras !=null)
		{
			userid = extras.getString("userid");
			profile_id = extras.getString("profile_id");
			edited = extras.getBoolean("edit",false);
			
			userprofile =  new SavedProfile(this,findViewById(android.R.id.content),profile_id,nearby_svr);
    	    userprofile.userid = userid;
    	    // Gives the profile this activity's mUpdateHandler, so the profile has a handler to
    	    // post messages through.
    	    userprofile.mHandler = mUpdateHandler;
    	    
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The country code falls back to "MY" when the preference has never been stored.
			userprofile.country_code  = preferences.getString("countrycode", "MY"); 
		    userprofile.firstLoad();
		    // The edited flag is copied to the profile only after firstLoad has run.
		    userprofile.edited = edited;
		    
		
		}
       
    }
    
    @Override
	protected void activity_handleMessage(Message msg) 
	{
		// Every exception from any case is swallowed, so a failing case simply leaves the screen
		// unchanged.
		try
		{
		   EditText tv;
		   JSONArray jdata;
		   switch(msg.what)
		   {
		      // Opens ActivityCamera2 in camera mode; its result arrives under REQUEST_PICK_CAMERA
		      // and goes to handleImage.
		      case 600:
		    	    Intent i = new Intent(SavedActivity.this, ActivityCamera2.class);
					i.putExtra("camera", true);
					startActivityForResult(i, REQUEST_PICK_CAMERA);
		    	  break;
		      case 601:
		    	  Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
		    	  break;
		      // Same profile dialog as the settings menu item, built only when editing is allowed.
		      // Otherwise only a toast-style message is shown.
		      case 602:
		    	  if(edited)
		    	  {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				    	
				    	LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    	profile_edit = factory.inflate(R.layout.edit_profile, null);
						
				    	// The profile JSON lives in the TitleView tag, and optString fills empty
				    	// text for a missing nickname or motto.
				    	JSONObject obj =  (JSONObject) userprofile.TitleView.getTag();
						
				    	   tv = (EditText) profile_edit.findViewById(R.id.nickname);
				           tv.setText(obj.optString("nickname"));
				           
				           tv = (EditText) profile_edit.findViewById(R.id.user_motto);
				           tv.setText(obj.optString("user_motto"));
				           
				        builder.setView(profile_edit);          
						builder.setMessage("Edit Profile").setPositiveButton("Yes", dialogClickListener2)
						    .setNegativeButton("No", dialogClickListener2).show();
				    }
				    else
				    {
				    	 userprofile.showMsg("Can't edit!");
				    }
		    	  break;
		      // Starts picking a venue for a menu at the current location. The clicked view is
		      // kept in lview so that result code 150 can write the returned venueid into its tag.
		      case  303:
		    	  View cv = (View)msg.obj;
		    	  lview = cv;
		    	  JSONObject mMenu = (JSONObject)cv.getTag();
		    	  
		    	  Intent venueIntend = new Intent(getApplicationContext(), GetMenu.class);

		    	  venueIntend.putExtra("name", "");
		    	  venueIntend.putExtra("lat", mCurrentLocation.getLatitude());
		    	  venueIntend.putExtra("lng", mCurrentLocation.getLongitude());
		    	  venueIntend.putExtra("checkin",true);
		    	  venueIntend.putExtra("moduleid","");
		    	  venueIntend.putExtra("venueid","");
		    	  venueIntend.putExtra("subcategory", "VENUE");
		    	  venueIntend.putExtra("userid",userid);
		    	  venueIntend.putExtra("click_done",true);
		    	  venueIntend.putExtra("new_menu", true);
		    	  
		    	  startActivityForResult(venueIntend,150);
		    	  
		    	  break;
		      // Starts picking a menu item within the venue named in the clicked view's tag, with
		      // zero coordinates. Result code 160 writes the returned menuid into that tag.
		      case  302:
			    	  View cview = (View)msg.obj;
			    	  lview = cview;
			    	  JSONObject  myMenu = (JSONObject)cview.getTag();
			    	  
			    	  Intent venueItemIntend = new Intent(getApplicationContext(), GetMenu.class);
			    	  venueItemIntend.putExtra("name", "");
			    	  venueItemIntend.putExtra("lat", 0.0);
			    	  venueItemIntend.putExtra("lng", 0.0);
			    	  venueItemIntend.putExtra("checkin",true);
			    	  venueItemIntend.putExtra("moduleid","");
			    	  venueItemIntend.putExtra("venueid",myMenu.optString("venueid"));
			    	  venueItemIntend.putExtra("subcategory", "VENUEITEM");
			    	  venueItemIntend.putExtra("userid",userid);
			    	  venueItemIntend.putExtra("click_done",true);
			    	  venueItemIntend.putExtra("new_menu", true);
			    	  
			    	  startActivityForResult(venueItemIntend,160);
			    	  
			    	  break;

		      // Builds the menu edit dialog. lview becomes the dialog layout and its tag the
		      // clicked view, so the listener reaches the menu JSON through two getTag calls.
		      case 300:
		    	    
		    	   cv= (View)msg.obj;
		    	   mMenu = (JSONObject)cv.getTag();
		    	  
		    	  
	    		    AlertDialog.Builder builder = new AlertDialog.Builder(this); 
					builder.setMessage("Editing");
					    
			    	LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	lview = factory.inflate(R.layout.menu_edit_layout, null);
			    	
			    	lview.setTag(cv);
			    	
			    	CheckBox cb_share = (CheckBox) lview.findViewById(R.id.id_share);
			    	
				    	   tv = (EditText) lview.findViewById(R.id.menu_name);
				           tv.setText(mMenu.optString("name"));
				           cb_share.setVisibility(View.GONE);
				          
				           tv = (EditText) lview.findViewById(R.id.menu_desc_id);
				           if(tv !=null) 
				        	  tv.setText(mMenu.optString("menu_desc"));
				           
				           tv = (EditText) lview.findViewById(R.id.sub_category);
				           if(tv !=null) 
				        	   tv.setText(mMenu.optString("sub_category"));
				           
				           RadioGroup rad_group = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
				           
				           // Any category other than exactly "FOOD", including a missing one,
				           // preselects the drink button.
				           if(mMenu.optString("menu_category").equals("FOOD"))
				        	   rad_group.check(R.id.food_id);
						   else
							   rad_group.check(R.id.drink_id);
						   
				           tv = (EditText) lview.findViewById(R.id.price_unit);
				           tv.setText(mMenu.optString("price_unit"));
				           builder.setView(lview);          
							builder.setMessage("Edit Menu").setPositiveButton("Yes", dialogClickListener)
							    .setNegativeButton("No", dialogClickListener).show();
		    	  
		    	  break;
		      // Uploads whatever image the GPUImageView holds right away, without the two-second
		      // delay.
		      case  99:
		    	  saveImage();
		    	  break;
		      // Codes 3000 and 3001 do the same thing: they show the JSONArray stored in the
		      // EditText's tag through softnetclass.
		      case 3000:
		    	  tv = (EditText)msg.obj;
		    	   jdata = (JSONArray)tv.getTag();
				   userprofile.softnetclass.show_user_info(jdata,tv);
				   break;
		      case 3001:
		    	  tv = (EditText)msg.obj;
		    	   jdata = (JSONArray)tv.getTag();
				   userprofile.softnetclass.show_user_info(jdata,tv);
				   break;
		      // Shows the profile's own jarray, but only when it has entries and a target EditText
		      // was sent.
		      case 62:
		    	  if(userprofile.jarray.length() > 0 && msg.obj !=null)
		    	  {
		    		  tv = (EditText)msg.obj;
		    		  userprofile.softnetclass.show_user_info(userprofile.jarray,tv);
		    	  }
		    	  break;
		   }
		}
		catch(Exception e)
		{}
	}

   	/**
   	 * Reports a finished profile image upload when the IMG_PROFILE action arrives.
   	 */
   	private class DataUpdateReceiver extends BroadcastReceiver
   	{
   		    @Override
   		    public void onReceive(Context context, Intent intent) 
   		    {
   		        if(intent.getAction().equals("IMG_PROFILE"))
   		        	userprofile.showMsg("Image profile uploaded ... done!");
   		    } 
   	}
    
   	public static String getFileNameByUri(Context context, Uri uri)
	{
		  String filepath = "unknown";
		  if (uri.getScheme().toString().compareTo("content") == 0)      
		  { 
		      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null); 
		      // With no rows the result stays "unknown".
		      if (cursor.moveToFirst()) 
		      {
		    	  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	  Uri photoUri = Uri.parse(cursor.getString(column_index));
		    	  filepath = photoUri.getPath().toString();
		    	  
		      }
		      
		  } 
		  else if (uri.getScheme().compareTo("file") == 0)     
		  { 
			  filepath =  uri.getPath().toString();
		   
		  } 
		  else
		  {      
			  filepath = "unknown_" + uri.getLastPathSegment();   
		  } 
		  
		  return filepath;
		
	}
	public void onPause()
	{
    	super.onPause();
    	// Paired with onResume, so the receiver is only registered while the activity is in the
    	// foreground.
    	unregisterReceiver(dataUpdateReceiver);
    }

	public void onResume()
	{
    	super.onResume();
    	
    	// The receiver is created once and then re-registered on every resume.
    	if(dataUpdateReceiver ==null)     dataUpdateReceiver = new DataUpdateReceiver();
        
    	IntentFilter intentFilter = new IntentFilter("IMG_PROFILE");
        registerReceiver(dataUpdateReceiver, intentFilter);
        
    }
    
    private void saveImage()
	{
		userprofile.showMsg("Uploading profile image...wait!");
		// The file name is the current millisecond count followed by ".png".
		String fileName = System.currentTimeMillis() + ".png";

	     // send data to service
		 String querystr="function_id="+String.valueOf(7)+"&userid="+userid;
		 Intent i = new Intent(this, UploadService.class);
		 i.putExtra("querystr",querystr);
		 i.putExtra("svr_url","apps/sc_functions.php?");
		 i.putExtra("id",100);
		 i.putExtra("delete",true);
		 i.putExtra("title","Profile Image...");
		 // The upload intent goes along with the view and file name, and the service is given
		 // upload id 100 and the delete flag.
		 GPUImageFilterTools.saveToPictures(mGPUImageView, fileName, i, null);
		 
	}
    
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
		  case 150:
			  
			  try
			  {
			     // A cancelled pick or a missing result intent leaves the tag unchanged.
			     if(resultCode == RESULT_OK && data !=null)
			     {
			      String venueid = data.getStringExtra("venueid");
			      // lview must still hold the view stored by message 303 for the venueid to reach
			      // the right menu.
			      JSONObject obj =  (JSONObject) lview.getTag();
			      obj.put("venueid",venueid);
			      userprofile.update_menu_by_venue(lview);
			     } 
			  }
			  catch(JSONException e) 
			  { 
			     
			  }
			  break;
			  
		  case 160:
			  
			  try
			  {
			     if(resultCode == RESULT_OK && data !=null)
			     {
			      String menuid = data.getStringExtra("menuid");
			      // Relies on lview still holding the view stored by message 302.
			      JSONObject  obj =  (JSONObject) lview.getTag();
			      obj.put("menuid",menuid);
			      userprofile.update_menu(lview);
			     } 
			  }
			  catch(JSONException e) 
			  { 
			     
			  }
			  break;
		  // Both pickers end the same way: the returned Uri goes to handleImage.
		  case REQUEST_PICK_IMAGE:
			if (resultCode == RESULT_OK) 
			  {
			    handleImage(data.getData());
			  }
			   break;
			 case REQUEST_PICK_CAMERA:
			  if (resultCode == RESULT_OK) 
			     {
			    	   handleImage(data.getData());
			       
			     }
			  break;
		}
		
	 }
    
    /**
     * Swaps the static profile image for the GPUImageView and loads the picked image into it. A
     * "file" Uri is loaded as a File and any other scheme as a Uri.
     */
    private void handleImage(final Uri selectedImage) 
   	{
		userprofile.TitleView.findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);
		userprofile.TitleView.findViewById(R.id.profile_img).setVisibility(View.GONE);
   		
    	mGPUImageView = (GPUImageView)userprofile.TitleView.findViewById(R.id.gpuimage);
    	
    	if(mGPUImageView!=null) 
        {	
    		
    		if ("file".equals(selectedImage.getScheme())) {
    			mGPUImageView.setImage(new File(selectedImage.getPath()));
            } else {
            	mGPUImageView.setImage(selectedImage);
            }
    		// A ratio of 1.0 makes the view square.
    		mGPUImageView.setRatio(1.0f);
            // Schedules saveImage 2000 ms later. A second pick within that time restarts the wait,
            // so only the last image is uploaded.
            mSavingHandler.sleep(2*1000);
      }
    }
    
	protected void hideSoftKeyboard(EditText input) 
    {
       	  // Setting TYPE_NULL also stops the field from bringing the keyboard back.
       	  input.setInputType(InputType.TYPE_NULL);
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    } 
   
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
	          // The settings item repeats message 602: an edit dialog when editing is allowed, a
	          // refusal message otherwise.
	          if(id == R.id.action_setting)
	          {
	        	  if(edited)
	        	  {
				    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
				    	
				    	LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    	profile_edit = factory.inflate(R.layout.edit_profile, null);
						
				    	JSONObject obj =  (JSONObject) userprofile.TitleView.getTag();
						
				    	   EditText tv = (EditText) profile_edit.findViewById(R.id.nickname);
				           tv.setText(obj.optString("nickname"));
				           
				           tv = (EditText) profile_edit.findViewById(R.id.user_motto);
				           tv.setText(obj.optString("user_motto"));
				           
				        builder.setView(profile_edit);          
						builder.setMessage("Edit Profile").setPositiveButton("Yes", dialogClickListener2)
						    .setNegativeButton("No", dialogClickListener2).show();
				    }
				    else
				    {
				    	 userprofile.showMsg("Can't edit!");
				    }
	          }
	          else if(id == R.id.action_share)
	          {
	        	     try {
               		  
	        	          Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	          sharingIntent.setType("text/plain");
	        	          String shareBody = getResources().getString(R.string.app_name);
	        	          sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
                 
                   
            			  // The recommendation text ends with a store listing link built from this
            			  // app's package name.
            			  String im_msg = "\nLet me recommend you this " + getResources().getString(R.string.app_name) + " app\n\n";
            			  sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, im_msg+"https://play.google.com/store/apps/details?id=" + this.getPackageName()+"\n\n");
            			
            			  startActivity(Intent.createChooser(sharingIntent, "Recommend to friend:choose one"));
 		             } catch (final Exception e) {
 		            	 
 		            } 
	          }
	        // Both branches still fall through to the base class handling.
	        return super.onOptionsItemSelected(item);
	    }


    
    @Override
	public void onLocationChanged(Location location) 
    {
     	    // Every fix is stored, but the profile is only told once userid is non-empty.
     	    // stopLocationUpdates is called first at that point.
     	    mCurrentLocation = location;
     	    
                
            if(mCurrentLocation!=null  && userid.length() > 0)
            {
            	stopLocationUpdates();
            	if(userprofile!=null)
        		   userprofile.LocationChanged(mCurrentLocation);
            }
	}

    /**
     * Handles the menu edit dialog from message 300. lview here is the dialog layout, and its tag
     * is the menu view whose tag holds the JSON.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                
            	View iv = (View)lview.getTag();
            	
            	JSONObject mMenu = (JSONObject)iv.getTag();
            	
            	EditText tv = (EditText) lview.findViewById(R.id.menu_name);
				
				// An empty name stores and sends nothing.
				if(tv.getText().toString().length() > 0) 
				{
			         try
			         {
			        	   // The edited values go into keys ending in _temp beside the original
			        	   // ones, and share is set to 1.
			        	   mMenu.put("menu_name_temp",tv.getText().toString());
					       mMenu.put("share",1);
			        	  
			        	   tv = (EditText) lview.findViewById(R.id.menu_desc_id);
			        	   mMenu.put("menu_desc_temp",tv.getText().toString());
			        	  
			        	   tv = (EditText) lview.findViewById(R.id.sub_category);
					       mMenu.put("sub_category_temp",tv.getText().toString());
					       
					       tv = (EditText) lview.findViewById(R.id.price_unit);
						   // The price is stored as a number; for example, "3.50" becomes 3.5.
						   mMenu.put("price_unit_temp",Double.valueOf(tv.getText().toString()));
					       
						   RadioGroup rad_group = (RadioGroup) lview.findViewById(R.id.myRadioGroup);
				           
				           if(rad_group.getCheckedRadioButtonId() == R.id.food_id)
				        	   mMenu.put("menu_type_temp","FOOD");
						   else
							   mMenu.put("menu_type_temp","DRINK");
				           
						   // Sends action 9 with the menu view. A false return shows "process
						   // busy!" instead of "Wait...".
						   if(userprofile.do_server_action(9,iv,null))
				           	   userprofile.showMsg("Wait...");
				           else
				        	   userprofile.showMsg("process busy!");
			        		
			         }
	         	     catch(JSONException e)
	         	     {
	         	    	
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
     * Handles the profile edit dialog. It writes the nickname and motto straight into the
     * TitleView tag and then sends action 35.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() 
    {
        @Override
        public void onClick(DialogInterface dialog, int which) 
        {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	
            	JSONObject obj =  (JSONObject) userprofile.TitleView.getTag();
				
		    	EditText tv = (EditText) profile_edit.findViewById(R.id.nickname);
		    	try
		    	{
		          obj.put("nickname",tv.getText().toString());
		          EditText tv1 = (EditText) profile_edit.findViewById(R.id.user_motto);
		          obj.put("user_motto",tv1.getText().toString());
		          hideSoftKeyboard(tv);
		          hideSoftKeyboard(tv1);
				   if(userprofile.do_server_action(35,userprofile.TitleView,null))
				    	userprofile.showMsg("Wait...");
			        else
			        	userprofile.showMsg("process busy!");
		    	}
		    	catch(JSONException e)
		    	{
		    		
		    	}
                break;
                
            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }
    }; 
    
    
	/**
	 * Delays the image upload. Any message it receives runs saveImage.
	 */
	class SavingHandler extends Handler 
	{
		@Override
		public void handleMessage(final Message msg) 
		{
			saveImage();
		}

		public void sleep(final long delayMillis)
	    {
	              // Dropping the pending message before queuing a new one means repeated calls
	              // only push the save back.
	              removeMessages(0);
	              sendMessageDelayed(obtainMessage(0), delayMillis);
	    }
    }

}
