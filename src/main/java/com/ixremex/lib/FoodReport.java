/*
 * Hosts a swipeable set of report pages with three tab buttons and an optional banner ad. onCreate
 * sets up the ad from the database's activation flag and takes the user id from preferences or the
 * launching intent. It then builds repPager and gives the monthly and daily report views the
 * activity's update handler. Selecting page 0, 1 or 2 highlights the matching button and reloads
 * that page's list, using command 81 for the report views and 80 for the visit view. Messages 300
 * and 301 drill down: they jump to the visit or daily page with the date clicked in the daily or
 * monthly report, and use disable_load to stop onPageSelected from reloading in between.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;

public class FoodReport extends baseActivity {

	static  SharedPreferences settings;
	 private String userid =null;
	 private  String nearby_svr="https://www.server.example/";
	 /**
	  * When true, onPageSelected skips the reload for pages 1 and 2. Page 0 always reloads and
	  * resets it to false, and page 3 sets it to true.
	  */
	 private boolean disable_load=false;
	 private  boolean isNotActivate;
	  ViewPager pager=null;
	  private repPager pageAdapter;
   	 
	 
	  @Override
	  protected void onCreate(Bundle savedInstanceState) 
	  {	
	    super.onCreate(savedInstanceState);
	    actionBar=getSupportActionBar();
	    actionBar.setHomeButtonEnabled(true);
        actionBar.setSubtitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
	    setContentView(R.layout.report);
	    
	    DatabaseHandler mOpenHelper=BravivexApplication.getHelper(getApplicationContext());
	    nearby_svr=mOpenHelper.get_nearby_svr();
	    // A true result from isActivate() loads the banner ad; false disables and hides it, and
	    // also removes it from the button bar and hides that bar.
	    isNotActivate=mOpenHelper.isActivate();
	    LinearLayout btns=(LinearLayout)findViewById(R.id.event_list_buttons3);
	    if(isNotActivate)
	    {
		    AdView myadView=null;
		    myadView=(AdView) findViewById(R.id.adView1);
		    if(myadView!=null)
		    {
		    	   myadView.setAdListener(new ToastAdListener(this));
		    	   AdRequest adRequest=new AdRequest.Builder()
		    	   .build();
			       myadView.loadAd(adRequest);
		    }
	    }	
	    else
	    {
	       AdView myadView=null;
		   myadView=(AdView) findViewById(R.id.adView1);
		   if(myadView!=null)
		   {
			   //disable the ad
			   myadView.setEnabled(false);
			   myadView.setVisibility(View.GONE);
			   View adView = findViewById(R.id.adView1);
			   if(btns!=null)
			   {
			     btns.removeView(adView);
			     btns.setVisibility(View.GONE);
			   }
			   
		   }
	    	
	   }	    
	    settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Preferences give the default user id, an empty string when none is saved.
		userid=settings.getString("user_id_1", "");
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{
    	 // Whenever the intent has any extras, this value overrides the preference one; if there
    	 // is no "userid" entry it becomes null.
    	 userid= extras.getString("userid");
		 
       }
        
    String deviceid=getUniqueID(this);
    pageAdapter=new repPager(getSupportFragmentManager(),nearby_svr,userid,deviceid);
    pager=(ViewPager)findViewById(R.id.myViewPager);
    
    pager.setAdapter(pageAdapter);
    // Keeps up to three pages on each side of the current one alive, so their views survive
    // switching between pages.
    pager.setOffscreenPageLimit(3);
    pageAdapter.myMonthlyReport.mHandler=mUpdateHandler;
    pageAdapter.myDailyReport.mHandler=mUpdateHandler;
    pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener(){
		@Override
		public void onPageScrollStateChanged(int arg0) {
					
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			
			Fragment frag=pageAdapter.fragments.get(arg0);
			
			// The highlight follows the page: monthly_summary_id for page 0, daily_spending_id for
			// page 1 and cafe_visited_id for page 2 get darkmidgreen, while the others get
			// darkergreen.
			if(arg0==0)
			{  Button btn=(Button)findViewById(R.id.monthly_summary_id);
			   btn.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
			   Button btn2=(Button)findViewById(R.id.cafe_visited_id);
			   btn2.setBackgroundColor(getResources().getColor(R.color.darkergreen));
			
			   Button btn3=(Button)findViewById(R.id.daily_spending_id);
			   btn3.setBackgroundColor(getResources().getColor(R.color.darkergreen));
			   // Page 0 reloads unconditionally and clears disable_load, so a later swipe to pages
			   // 1 or 2 reloads them again.
			   disable_load=false;
			   pageAdapter.myMonthlyReport.dailyprofile.Clear();
			   pageAdapter.myMonthlyReport.dailyprofile.TitleView.setVisibility(View.VISIBLE);
			   pageAdapter.myMonthlyReport.dailyprofile.do_server_action(81, null,null);
			 
			}
			else
			 	if(arg0==1)
				{  Button btn=(Button)findViewById(R.id.monthly_summary_id);
				   btn.setBackgroundColor(getResources().getColor(R.color.darkergreen));
				   Button btn2=(Button)findViewById(R.id.cafe_visited_id);
				   btn2.setBackgroundColor(getResources().getColor(R.color.darkergreen));
				
				   Button btn3=(Button)findViewById(R.id.daily_spending_id);
				   btn3.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
				   
				   if(!disable_load )
				   {
				    // A plain swipe shows the daily view with bmonthly false; message 301 sets it
				    // to true instead.
				    pageAdapter.myDailyReport.dailyprofile.bmonthly=false;
					pageAdapter.myDailyReport.dailyprofile.Clear();
					pageAdapter.myDailyReport.dailyprofile.TitleView.setVisibility(View.VISIBLE);
					pageAdapter.myDailyReport.dailyprofile.do_server_action(81, null,null);
				   
				   }  
			    }
			else
				if(arg0==2)
				{  Button btn2=(Button)findViewById(R.id.cafe_visited_id);
				   btn2.setBackgroundColor(getResources().getColor(R.color.darkmidgreen));
				   Button btn=(Button)findViewById(R.id.monthly_summary_id);
				   btn.setBackgroundColor(getResources().getColor(R.color.darkergreen));
				
				   Button btn3=(Button)findViewById(R.id.daily_spending_id);
				   btn3.setBackgroundColor(getResources().getColor(R.color.darkergreen));
				   
				   if(!disable_load )
				   {
				    // The visit view gets the update handler here, on each selection, rather than
				    // in onCreate like the other two views.
				    pageAdapter.myVisitReport.visitprofile.mHandler=mUpdateHandler;
					pageAdapter.myVisitReport.visitprofile.Clear();
					pageAdapter.myVisitReport.visitprofile.TitleView.setVisibility(View.VISIBLE);
					pageAdapter.myVisitReport.visitprofile.do_server_action(80, null,null);
				   }  
			    }
			else
				if(arg0==3)
				{
				   // Page 3 loads nothing itself but sets disable_load. For example, going from
				   // page 3 back to page 2 shows the visit list unchanged, with no new request,
				   // until page 0 or a message handler clears the flag.
				   disable_load=true;
				}
			
		} 	    
	   });
	
	
		
	// Each button only moves the pager (monthly summary to 0, cafe visited to 2, daily spending to
	// 1); onPageSelected then does the highlighting and loading.
	Button btn1 = (Button) findViewById(R.id.monthly_summary_id);
	btn1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
					 {    pager.setCurrentItem(0);	 }
						}
					});
	

	
	Button btn3 = (Button) findViewById(R.id.cafe_visited_id);
	btn3.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
						 {  pager.setCurrentItem(2);  }
							}
						});
	
	Button btn4 = (Button) findViewById(R.id.daily_spending_id);
	btn4.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
							  {   pager.setCurrentItem(1);  }
								} 	
								
							});  
     
	}
	@Override
	protected void activity_handleMessage(Message msg)
	{
	   switch (msg.what)
	   {
		case 300:
		   try{	 
			   // Set before changing page so the onPageSelected call from setCurrentItem skips its
			   // own reload; the load below then uses the date clicked in the daily report.
			   disable_load=true;		   
			   pager.setCurrentItem(2);
		     pageAdapter.myVisitReport.visitprofile.Clear();
		     pageAdapter.myVisitReport.visitprofile.tarikh= pageAdapter.myDailyReport.dailyprofile.click_tarikh;
			   
		     pageAdapter.myVisitReport.visitprofile.mode=0;
		     pageAdapter.myVisitReport.visitprofile.TitleView.setVisibility(View.VISIBLE);
		     pageAdapter.myVisitReport.visitprofile.do_server_action(80, null,null);
			 // Exceptions are swallowed; if one occurs before this line, disable_load stays true.
			 disable_load=false;
		   }catch (Exception ex)
		   {
			   
		   }
		   
	       break;
		case 301:
			try{  
				disable_load=true;		   
				 pager.setCurrentItem(1);
			     pageAdapter.myDailyReport.dailyprofile.Clear();
			     // The daily view is put in monthly mode and given the date clicked in the monthly
			     // report before reloading with command 81.
			     pageAdapter.myDailyReport.dailyprofile.bmonthly=true;
			     pageAdapter.myDailyReport.dailyprofile.tarikh=pageAdapter.myMonthlyReport.dailyprofile.click_tarikh;
			     pageAdapter.myDailyReport.dailyprofile.Clear();
			     pageAdapter.myDailyReport.dailyprofile.TitleView.setVisibility(View.VISIBLE);
				 pageAdapter.myDailyReport.dailyprofile.do_server_action(81, null,null);
				disable_load=false;
    		}catch (Exception ex)
			{
			   
		    }	
			break;
		default:;
	   }
	}  
	// returns the device id stored in the app's metadata
	public static String getUniqueID(Context context)
	{
	   // Reads the metadata entry "device"/"id"; onCreate passes the result to repPager as the
	   // device id.
	   String UUID=SignageApplication.getHelper(context).get_meta_data("device", "id");
	   return UUID;
        
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){


			case android.R.id.home: {
				// The action-bar home button closes this activity, and the return true below marks
				// the event as handled.
				finish();
			} break;

			default :{
				//the user action was not recognized.
				//invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);}

		}
		return true;

	}

}
