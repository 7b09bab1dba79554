/*
 * Shows the venue profile screen with the shared like_activity layout, a subtitle and ads.
 */
package com.ixremex.lib;

import android.os.Bundle;

public class VenueProfileActivity extends baseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_activity);
		actionBar.setSubtitle("Venue Profile");
		activate_ads();
		
	}
}
