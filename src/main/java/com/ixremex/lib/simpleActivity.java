/*
 * Base activity that makes the action bar's home button close the screen, shows centred long
 * toasts, and fills or hides a banner container with id event_list_buttons3. activate_ads asks the
 * application helper whether ads are active. If they are, it removes the layout's static AdMob
 * view and inserts a banner from the network that get_ads_network names: adcolony, inmobi,
 * startapp, or AdMob for any other value. If ads are not active, it hides the container. AdColony
 * banners arrive later through the listener field, which puts them into adcolony_view and falls
 * back to an InMobi banner when a request is not filled. Both ad methods look views up by id, so
 * subclasses must call them after setting their content view.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;
import com.bravivex.lib.BravivexApplication;
import com.startapp.android.publish.ads.banner.Banner;

import java.util.Random;

public class simpleActivity extends AppCompatActivity {
	/**
	 * When true, the home button finishes the activity; a subclass can set it to false so the
	 * superclass handles the tap instead.
	 */
	protected boolean home_finish=true;
	public ActionBar actionBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the theme has no action bar, hence the check before enabling the home button.
		actionBar = getSupportActionBar();
		// Enabling Home button
		if (actionBar!=null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	public void showMsg(String msg){
		Log.d("showmsg",msg);
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);  
	    // Keeps the toast's default offsets but halves them, measured from the centre gravity.
	    toast.setGravity(Gravity.CENTER,toast.getXOffset() / 2, toast.getYOffset() / 2);  
	    toast.show();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	     switch (item.getItemId()) {
	     case android.R.id.home:
			 if (home_finish){
	    		finish();
				return true;
			 }else{
			     return super.onOptionsItemSelected(item);
			 }
	     default:
	     	return super.onOptionsItemSelected(item);
	    }   
	}
	
	protected void disable_ads(){
			// Does nothing unless both the container and the static AdMob view exist; the
			// container is hidden only after that view is removed.
			LinearLayout ad_layout=(LinearLayout)findViewById(R.id.event_list_buttons3);
			if (ad_layout!=null){	
				AdView adMobView=(AdView)findViewById(R.id.adView1);
				if (adMobView!=null){
					adMobView.setEnabled(false);
					adMobView.setVisibility(View.GONE);
					View lay = findViewById(R.id.adView1);
					if (ad_layout!=null){
						ad_layout.removeView(lay);
						ad_layout.setVisibility(View.GONE);
					}
				}
			}		
	}

	/**
	 * Wrapper view inflated for an AdColony banner. It is assigned before each requestAdView call,
	 * because the listener adds the delivered banner into this view's event_list_buttons2 child.
	 */
	public  View	adcolony_view=null;

	protected void activate_ads(){
		boolean to_ads=BravivexApplication.getHelper(this).isActivate();
		
		SharedPreferences pref2=PreferenceManager.getDefaultSharedPreferences(this);
	    pref2.getFloat(pref2.getString("point_value_section","point_val"),0.0f);
	    String idsection=pref2.getString("user_id_section", "user_id");
	    String useridval=pref2.getString(idsection, "");

	    boolean loginok=pref2.getBoolean("LOGIN_OK", false);
	    String obj=null;
	    if (!loginok) obj="";
	    else obj=useridval;
	    obj.length();
	    

	    
		int ads_max=14;
		Random random = new Random();
		random.nextInt(ads_max);
		
		Log.d("max","ads:"+String.valueOf(ads_max));
		LinearLayout ad_layout=(LinearLayout)findViewById(R.id.event_list_buttons3);
		// Without the container, neither the ad branches nor the no-ads branch run.
		if (ad_layout!=null){
			if (to_ads){
				// Any name other than adcolony, inmobi or startapp falls through to the AdMob
				// branch below.
				String ads_network=BravivexApplication.get_ads_network();
	            if (ads_network.equals("adcolony")) {
	                // Each network branch first removes the static AdMob view from the container
	                // so that only the new banner shows there.
	                AdView adMobView=(AdView)findViewById(R.id.adView1);
					if (adMobView!=null){
						 	adMobView.setEnabled(false);
						 	adMobView.setVisibility(View.GONE);
							View lay = findViewById(R.id.adView1);
							if (ad_layout!=null){
								ad_layout.removeView(lay);
							}
					}		
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                try {
					    // The app's own package name selects the AdColony zone here, and the
					    // layout in the other branches.
					    String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
					    View v=inflater.inflate(R.layout.adcolony_ads, null);

	                    // Both cases store the wrapper in adcolony_view before requesting. The
	                    // wrapper is added to the container right after the request, so
	                    // onRequestFilled finds it on screen.
	                    if (packageName.equals("bravivex.waktusolat.com")) {
                            adcolony_view=v;
                            AdColony.requestAdView("ADCOLONY_ZONE_ID_1", listener, AdColonyAdSize.BANNER);
	                    }
	                    else {
                            adcolony_view=v;
                            AdColony.requestAdView("ADCOLONY_ZONE_ID_2", listener, AdColonyAdSize.BANNER);
                    }
						ad_layout.addView(v);
                    
					} catch (PackageManager.NameNotFoundException e) {
						// own package is always installed
					}
	           
	            }	
				else if (ads_network.equals("inmobi")) {
		                AdView adMobView=(AdView)findViewById(R.id.adView1);
						if (adMobView!=null){
							 	adMobView.setEnabled(false);
							 	adMobView.setVisibility(View.GONE);
								View lay = findViewById(R.id.adView1);
								if (ad_layout!=null){
									ad_layout.removeView(lay);
								}
						}		
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                try {
						    String packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
						    View v;




		                    // One specific package gets its own InMobi layout and every other
		                    // package gets the general one. Both layouts must contain a view with
		                    // id inmobi_banner.
		                    if (packageName.equals("bravivex.waktusolat.com")) {
							     v=inflater.inflate(R.layout.inmobi_actif_solat_banner, null);}
		                    else {
						     v=inflater.inflate(R.layout.inmobi_ads, null);}

							InMobiBanner inMobiBanner =(InMobiBanner) v.findViewById(R.id.inmobi_banner);
							// The banner is attached and given its listener before load is called,
							// so a failed load is logged.
							ad_layout.addView(v);
							inMobiBanner.setListener(mBannerAdListener);
							inMobiBanner.load();


						} catch (PackageManager.NameNotFoundException e) {
							// own package is always installed
						}
		           
		        }	
	            else			
				if (ads_network.equals("startapp")) {
				                AdView adMobView=(AdView)findViewById(R.id.adView1);
								if (adMobView!=null){
									 	adMobView.setEnabled(false);
									 	adMobView.setVisibility(View.GONE);
										View lay = findViewById(R.id.adView1);
										if (ad_layout!=null){
											ad_layout.removeView(lay);
										}
								}		
						        // The StartApp banner is built in code rather than inflated from a
						        // layout.
						        Banner startAppBanner = new Banner(this);
						        ad_layout.addView(startAppBanner);
			           
				}	
	            else // AdMob
				{
					AdView adMobView=(AdView)findViewById(R.id.adView1);
					// If the package lookup throws, control jumps to the catch and the whole AdMob
					// setup is skipped.
					String packageName="";
		            try {
					     packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
					
					// The one named package inflates ads_mob_lite and every other package inflates
					// ads_mob_lite_2; after that, both paths load and log in the same way. For
					// this package, nothing is inserted when the static AdMob view is absent.
					if (packageName.equals("com.bravivex.prayertime")) {
					   if (adMobView!=null){
							 	adMobView.setEnabled(false);
							 	adMobView.setVisibility(View.GONE);
								View lay = findViewById(R.id.adView1);
								if (ad_layout!=null){
									ad_layout.removeView(lay);
								}
								
								
							LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				            View ViewToLoad = mInflater.inflate(R.layout.ads_mob_lite, null); 
					 		ad_layout.addView(ViewToLoad);	// from here on, refer to the inflated view
					 		// adMobView now refers to the banner inside the inflated layout, not
					 		// the removed static view, so the request targets the view that is on
					 		// screen.
					 		adMobView=(AdView)ViewToLoad.findViewById(R.id.adView1);
							if (adMobView!=null){  
								Log.d("ads","insertadmob:3");
								 // A default request built with no extra options.
								 AdRequest adRequest = new AdRequest.Builder().build();
								 // Start loading the ad in the background.
								 adMobView.loadAd(adRequest);
									Log.d("ads","unitid:"+adMobView.getAdUnitId());
								 // The listener callbacks only write debug logs.
								 adMobView.setAdListener(new AdListener() {
								        @Override
								        public void onAdLoaded() {
								        	Log.d("ads","inseradmob:4 loaded!");
								            // Code to be executed when an ad finishes loading.
								        }
								 
								        @Override
								        public void onAdOpened() {
								        	Log.d("ads","inseradmob:6 adopened!");
								            // Code to be executed when an ad opens an overlay that
								            // covers the screen.
								        }
								 
								        @Override
								        public void onAdClicked() {
								        	Log.d("ads","inseradmob:7 clicked!");
								        }
								 
								        @Override
								        public void onAdClosed() {
								        	Log.d("ads","inseradmob:9 closed!");
								            // Code to be executed when when the user is about to return
								            // to the app after tapping on an ad.
								        }
								    });


							}
							}
						}
				else
				if (adMobView!=null){
					adMobView.setEnabled(false);
			 		adMobView.setVisibility(View.GONE);
					View lay = findViewById(R.id.adView1);
					if (ad_layout!=null){
						ad_layout.removeView(lay);
					}
					LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View ViewToLoad = mInflater.inflate(R.layout.ads_mob_lite_2, null); 
			 		ad_layout.addView(ViewToLoad);	// from here on, refer to the inflated view
			 		adMobView=(AdView)ViewToLoad.findViewById(R.id.adView1);
					if (adMobView!=null){
						Log.d("ads","insertadmob:3");
						 AdRequest adRequest = new AdRequest.Builder().build();
						 // Start loading the ad in the background.
						 adMobView.loadAd(adRequest);
							Log.d("ads","unitid:"+adMobView.getAdUnitId());
						 adMobView.setAdListener(new AdListener() {
						        @Override
						        public void onAdLoaded() {
						        	Log.d("ads","inseradmob:4 loaded!");
						            // Code to be executed when an ad finishes loading.
						        }
						 
						        @Override
						        public void onAdOpened() {
						        	Log.d("ads","inseradmob:6 adopened!");
						            // Code to be executed when an ad opens an overlay that
						            // covers the screen.
						        }
						 
						        @Override
						        public void onAdClicked() {
						        	Log.d("ads","inseradmob:7 clicked!");
						        }
						 
						        @Override
						        public void onAdClosed() {
						        	Log.d("ads","inseradmob:9 closed!");
						            // Code to be executed when when the user is about to return
						            // to the app after tapping on an ad.
						        }
						    });


					}
				}
		            } catch (PackageManager.NameNotFoundException e) {
						// own package is always installed
					}					 	
				}
 			}
			else{ // no ads
				
				// No-ads mode removes the static view and hides the whole container. If the static
				// view is absent, the container stays visible.
				AdView adMobView=(AdView)findViewById(R.id.adView1);
				if (adMobView!=null){
					adMobView.setEnabled(false);
			 		adMobView.setVisibility(View.GONE);
					View lay = findViewById(R.id.adView1);
					if (ad_layout!=null){
						ad_layout.removeView(lay);
				 		ad_layout.setVisibility(View.GONE);
					}
				}
			}
		}
}
	/**
	 * Only a failed InMobi load is logged; on success the banner is already attached in the
	 * layout, so nothing more is done.
	 */
	BannerAdEventListener mBannerAdListener=new BannerAdEventListener() {
		@Override
		public void onAdLoadSucceeded(final InMobiBanner inMobiBanner) {

		}
		@Override
		public void onAdLoadFailed(final InMobiBanner inMobiBanner, final InMobiAdRequestStatus status) {
			Log.d("InMobi", status.getMessage());
		}
	};
	/**
	 * Receives the results of the AdColony banner requests made in activate_ads; both callbacks
	 * work inside adcolony_view.
	 */
	AdColonyAdViewListener  listener=new AdColonyAdViewListener() {
		@Override
		public void onRequestFilled(final AdColonyAdView ad){
			if (adcolony_view != null) {
				// The filled banner goes into the event_list_buttons2 child of the wrapper
				// inflated in activate_ads, not into the outer container.
				LinearLayout container = (LinearLayout) adcolony_view.findViewById(R.id.event_list_buttons2);
				container.addView(ad);
			}
		}

		@Override
		public void onRequestNotFilled(final AdColonyZone zone) {
			Log.d("AdColony", "banner onRequestNotFilled:");

			// fall back to an InMobi banner
			LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View ViewToLoad;
			try {
				// Chooses the InMobi layout by package name in the same way as the inmobi branch
				// of activate_ads, then adds it to the AdColony wrapper so that it takes the
				// banner's place.
				if (getPackageManager().getPackageInfo(getPackageName(), 0).packageName.equals("bravivex.waktusolat.com")) {
					ViewToLoad = mInflater.inflate(R.layout.inmobi_actif_solat_banner, null);
				}
				else
					ViewToLoad = mInflater.inflate(R.layout.inmobi_ads, null);
				InMobiBanner inMobiBanner =(InMobiBanner) ViewToLoad.findViewById(R.id.inmobi_banner);
				LinearLayout adLayout = (LinearLayout) adcolony_view.findViewById(R.id.event_list_buttons2);
				adLayout.addView(ViewToLoad);	// from here on, refer to the inflated view
				inMobiBanner.setListener(mBannerAdListener);
				inMobiBanner.load();
			} catch (PackageManager.NameNotFoundException e) {
				// own package is always installed
			}
		}
	};
}
