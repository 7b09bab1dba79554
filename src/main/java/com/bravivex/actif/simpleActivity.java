/*
 * Base activity that turns the action bar home button into a finish action and decides whether to
 * show a banner ad. Subclasses can clear home_finish so that home is passed to the superclass
 * instead. They call activate_ads once their layout is in place; it looks up event_list_buttons3
 * and adView1 and does nothing if the container is missing. The ad choice combines a stored point
 * value with a random draw, and logged-out users always get the banner.
 */
package com.bravivex.actif;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixremex.lib.ToastAdListener;

import java.util.Random;

public class simpleActivity extends AppCompatActivity {

	/**
	 * When false, the home button does not finish the activity and the superclass handles it.
	 */
	protected boolean home_finish=true;
	protected ActionBar actionBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		// getSupportActionBar is dereferenced directly, so a subclass theme must supply an action
		// bar.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// With home_finish false there is no return here, so control falls into the default
			// case.
			if (home_finish) {
				finish();
				return true;
			}
		default:
			return super.onOptionsItemSelected(item);
		}
	} 

	/**
	 * Chooses between loading the adView1 banner and removing it together with its container.
	 * showAds starts from the helper's isActivate flag and can only be turned off below, and a
	 * logged-in user sees the banner only if showAds is still true at the end.
	 */
	protected void activate_ads()
	{
		boolean showAds=SolatApplication.getHelper(this).isActivate();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Both keys are indirect: the stored preference name comes from "point_value_section" or
		// "user_id_section", falling back to "point_val" and "user_id".
		float pointvalue = prefs.getFloat(prefs.getString("point_value_section","point_val"),0.0f);

		String userid = prefs.getString(prefs.getString("user_id_section","user_id"), "");
		boolean isLogin = prefs.getBoolean("LOGIN_OK",false);
		// A user counts as logged in only when LOGIN_OK is true and the stored user id is
		// non-empty.
		if (!isLogin)
			userid="";
		if (userid.length()==0)
			isLogin=false;

		Random r = new Random();
		int magic_no=14;
		r.nextInt(14);

		if (showAds) {
			//algo to decide interval for who see the ads
			int history=30;
			int top_no=14;

			// The gap to 500 points picks the draw range in bands of 30: a pointvalue of 440 gives
			// a gap of 60, which falls in [60, 90) and sets magic_no to 3.
			float diff_point=500 - pointvalue;
			if (diff_point<history) magic_no=1;
			if (diff_point<2*history && diff_point>=history) magic_no=2;
			if (diff_point<3*history && diff_point>=2*history) magic_no=3;
			if (diff_point<4*history && diff_point>=3*history) magic_no=4;
			if (diff_point<5*history && diff_point>=4*history) magic_no=5;
			if (diff_point<6*history && diff_point>=5*history) magic_no=6;
			if (diff_point<7*history && diff_point>=6*history) magic_no=7;
			if (diff_point<9*history && diff_point>=8*history) magic_no=9;
			if (diff_point<10*history && diff_point>=9*history) magic_no=10;
			if (diff_point<11*history && diff_point>=10*history) magic_no=11;
			if (diff_point<12*history && diff_point>=11*history) magic_no=12;
			if (diff_point<13*history && diff_point>=12*history) magic_no=13;
			if (diff_point<15*history && diff_point>=14*history) magic_no=15;
			if (diff_point<16*history && diff_point>=15*history) magic_no=16;
			if (diff_point<17*history && diff_point>=16*history) magic_no=17;

			top_no=magic_no;
			// bound kept positive when top_no is 1
			int inc_point=r.nextInt(Math.max((top_no-1)-1+1, 1))+1;
			// Ads are hidden when the draw lands within one of this centre. With top_no 3 the
			// centre is 2 and the draw is 1 or 2, so ads are always hidden; with top_no 17 the
			// centre is 9 and draws 8, 9 or 10 hide them, 3 of 16 values.
			int center_point=(top_no+1)/2;

			if (showAds)
				if ( (inc_point==(center_point-1) )
						||  (inc_point==(center_point) )
						||  (inc_point==(center_point+1) )
						)
					showAds=false;
				else
					showAds=true;

			// At 500 points or more ads are off whatever the draw.
			if (pointvalue>=500) showAds=false;
		}

		// users who are not logged in always get the banner
		boolean showBanner=true;
		if (isLogin)
			showBanner=showAds;

		LinearLayout event_list_buttons3 = (LinearLayout) findViewById(R.id.event_list_buttons3);
		if (null!=event_list_buttons3) {    
			if (showBanner) {
				AdView adView=(AdView) findViewById(R.id.adView1);
				if (null!=adView) {
					adView.setAdListener(new ToastAdListener(this));
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
			} 
			else {
				// Hiding the banner also disables the view, removes it from the container and
				// hides the container itself.
				AdView adView=(AdView) findViewById(R.id.adView1);
				if (null!=adView) {
					adView.setEnabled(false);
					adView.setVisibility(View.GONE);
					View view=(View)findViewById(R.id.adView1);
					if (null!=event_list_buttons3) {
						event_list_buttons3.removeView(view);
						event_list_buttons3.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
