/*
 * Hosts a MyMenuList fragment in VENUE or VENUEITEM mode and opens entry dialogs over it. onCreate
 * copies the launching intent's extras into fields and into the fragment's arguments.
 * UpdateHandler lets the fragment request a check-in or menu-item dialog by message code, and the
 * options menu opens the same kinds of dialog directly. Each dialog is handed
 * myMenuList.mUpdateHandler, so myMenuList must be set before either path runs.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class GetMenu extends AppCompatActivity 
{
	/**
	 * Created in onCreate on a fresh start or recovered from the fragment manager after a restore;
	 * the handler and menu code dereference it.
	 */
	MyMenuList myMenuList = null;
    private String Name = "";
    
    private String venueid = "";
    private String userid = "";
    private String moduleid = "";
    
    private boolean click_done = false;
    private boolean new_menu = false;
    private boolean new_event = false;
    
    private ImageView mImageView = null;
    
    private static final int CROP_FROM_CAMERA = 2;
    private Uri mImageCaptureUri = null;
    
    private ActionBar actionBar;
    
    /**
     * These keep 0.0 when the intent carries no extras.
     */
    private double lat = 0.0f;
    private double lng = 0.0f;
    private int user_level = 0;
    private boolean checkin = false;
    
   //common update handler
  private UpdateHandler mUpdateHandler = new UpdateHandler();
    
   @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.getmenu);
      
      actionBar = getSupportActionBar();
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      
      Bundle extras = getIntent().getExtras();
      if(extras != null)
      {
          lat = extras.getDouble("lat", 0.0f);
          lng = extras.getDouble("lng", 0.0f);
          user_level = extras.getInt("user_level", 0);
          checkin = extras.getBoolean("checkin");
          
          // Heading: checkin switches it to Select Venue, and a non-empty venueid below overrides
          // that with Select Menu.
          TextView text = (TextView)findViewById(R.id.select_menu);
          if(checkin)
        	  text.setText("Select Venue");
          
          moduleid = extras.getString("moduleid");
          // Missing string extras become empty strings so the later length() checks never see
          // null.
          if(moduleid == null)
          	moduleid = "";
  		  Name = extras.getString("name");
  		  if(Name == null)
  			  Name = "";
  		  
  		venueid = extras.getString("venueid");
  		if(venueid == null)
        	venueid = "";
  		
  		if(venueid.length() > 0)
  		{
  			text.setText("Select Menu");
  		}
  		
  		userid = extras.getString("userid");
  		if(userid == null)
  			userid = "";
  		click_done = extras.getBoolean("click_done");
  		
  		new_menu = extras.getBoolean("new_menu");
  		new_event = extras.getBoolean("new_event");
      }
        
      // Only a fresh start builds the fragment; after a restore the fragment manager has
      // re-created it and it is just looked up.
      if (savedInstanceState == null) 
      {
      // new_menu is forced false for the fragment, whatever the extra read above said.
      new_menu = false;
    		myMenuList = new MyMenuList();
    	
    	  myMenuList.browse_select = true;
    	  myMenuList.mHandler = mUpdateHandler;
    	  Bundle args = new Bundle();
    	  
          args.putString("name", this.Name);
          args.putBoolean("checkin", this.checkin);
          args.putBoolean("click_done", this.click_done);
          args.putBoolean("new_menu", new_menu);
          args.putBoolean("new_event", new_event);
          
          args.putString("moduleid", this.moduleid);
          args.putDouble("lat", this.lat);
          args.putDouble("lng", this.lng);
          args.putInt("novenue", 0);
          args.putString("venueid", this.venueid);
          
          // A venueid selects VENUEITEM mode, otherwise VENUE.
          if(venueid.length() > 0)
          	args.putString("subcategory", "VENUEITEM");
          else
          	args.putString("subcategory", "VENUE");
        	
          args.putString("userid", this.userid);
          // userid is also set directly on the fragment, not only through its arguments.
          this.myMenuList.userid = this.userid;
          
          args.putBoolean("loadnow", true);
    	  myMenuList.setArguments(args);
          // replace swaps out whatever sits in frame_container; commit only schedules the change,
          // so the fragment is attached afterwards.
          getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, myMenuList).commit();
      }
      else
      {
    	  myMenuList = (MyMenuList)getSupportFragmentManager().findFragmentById(R.id.frame_container);
      }
  }
  
  /**
   * Built as a field with the no-argument constructor, so its messages run on the thread that
   * constructed the activity.
   */
  class UpdateHandler extends Handler 
  {
	  public void handleMessage(Message msg) 
	  {
		  // Any exception while building a dialog, such as myMenuList being null, is logged with
		  // the message code instead of propagating.
		  try 
		  {
			  switch(msg.what) 
			  {
					case 500:
				    		// Code 500 opens the check-in dialog at the stored coordinates, the
				    		// same one the new-item action shows when no venue is set.
				    		CheckinFragment checkinDf = new CheckinFragment();
				    		checkinDf.mContext = getApplicationContext();
				        	checkinDf.mHandler = myMenuList.mUpdateHandler;//it's activity bridge to child fragment
				        	checkinDf.Latitude = lat;
				        	checkinDf.Longitude = lng;
				        	checkinDf.userid = userid;
				        	checkinDf.bsave = true;
			    		checkinDf.show(getSupportFragmentManager(),"MyDF");
   
				    	break;
				    	
				    case 601:
				    	
				    	// Code 601 opens a menu-item dialog for the venue held by myMenuList, not
				    	// the venueid extra.
				    	MenuItemFragment menuDf = new MenuItemFragment();
				    	menuDf.mContext = getApplicationContext();
				    	menuDf.mHandler = myMenuList.mUpdateHandler;//it's activity bridge to child fragment
				    	menuDf.venueid = myMenuList.venueid;
				    	menuDf.no_image = true;
				    	menuDf.userid = userid;
				    	menuDf.show(getSupportFragmentManager(),"MyDF");
				    	
				    	break;

			  }
	      }
	      catch (Exception e) 
	      {
	    	  Log.e("CBACT", "Message Handler=" + String.valueOf(msg.what) + " err=" + e.getMessage());
	      }
	  } 
  }
 
  @Override     
  public boolean onCreateOptionsMenu(Menu menu) {
          MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.new_item, menu);
      return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) 
  {
    return super.onPrepareOptionsMenu(menu);
  }
	  
	public void showMsg(String msg)
	{
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
	    // Centres the toast and halves its default offsets.
	    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
	    toast.show();
	}
	  
  @Override
  public boolean onOptionsItemSelected(MenuItem item){
      // Case labels must be constants, so the new-item id is mapped to 100 before the switch; any
      // other id goes to the superclass.
      switch (item.getItemId() == R.id.id_new_item ? 100 : item.getItemId()) 
      {   
          case android.R.id.home:
              finish();
              return true;
          
          case 100: //new item
        	  
        	  // With no venue the check-in dialog opens; with a venue, new_event picks an event
        	  // dialog and otherwise a menu-item dialog.
        	  if(venueid.length() == 0)
        	  {
        		  CheckinFragment checkinDf = new CheckinFragment();
        		  checkinDf.mContext = this.getApplicationContext();
        		  checkinDf.mHandler =  myMenuList.mUpdateHandler;//it's activity bridge to child fragment
        		  checkinDf.Latitude = lat;
        		  checkinDf.Longitude = lng;
        		  checkinDf.userid = userid;
        		  checkinDf.bsave = true;
        		  checkinDf.show(getSupportFragmentManager(),"MyDF");
        	  }
        	  else
        	  { 
        		  if(this.new_event)
        		  {
		        	  EventItemFragment eventDf = new EventItemFragment();
		        	  eventDf.mContext = this.getApplicationContext();
		        	  eventDf.mHandler = myMenuList.mUpdateHandler;//it's activity bridge to child fragment
		        	  eventDf.venueid = myMenuList.venueid;
		        	  eventDf.no_image = true;
		        	  eventDf.userid = userid;
		        	  eventDf.show(getSupportFragmentManager(),"MyDF");
        		  }
        		  else
        		  {
				  	MenuItemFragment cFrag = new MenuItemFragment();
				  	cFrag.mContext = this.getApplicationContext();
		        	cFrag.mHandler = myMenuList.mUpdateHandler;//it's activity bridge to child fragment
		        	cFrag.venueid = myMenuList.venueid;
		        	cFrag.no_image = true;
		        	cFrag.userid = userid;
		        	cFrag.show(getSupportFragmentManager(),"MyDF");
        		  }
        	  }
        	  
        	  return true;
   
      }
      
      return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
      super.onActivityResult(requestCode, resultCode, data);

      if ((requestCode == 200) && (resultCode == Activity.RESULT_OK))
      {
    	  if(data != null)
    	  {
        	  data.getDoubleExtra("lat", 0.0f);
    		  data.getDoubleExtra("lng", 0.0f);
    	  }
      }
  }
}
