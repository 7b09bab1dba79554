/*
 * Opens the e-wallet screen. It sets up the layout, subtitle and ads, then builds an EWalletView
 * over the content root for the "userid" extra, gives it the activity's handler, and starts the
 * first load. Without extras, no view is built.
 */
package com.ixremex.lib;

import android.os.Bundle;

public class EWalletActivity extends baseActivity  {

	private EWalletView ewalletview=null;
	private String userid = "";
	private String nearby_svr = "https://www.appserver.example/";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.like_activity);
		actionBar.setSubtitle("e-Wallet");
		activate_ads();
		  
	    // Get the bundle
	    Bundle bundle = getIntent().getExtras();
	    if (bundle != null) {
	    	userid = bundle.getString("userid");
	    	ewalletview = new EWalletView(this, findViewById(android.R.id.content), userid, nearby_svr);
	    	ewalletview.bfirst_loaded = false;
	    	ewalletview.mHandler = mUpdateHandler;
	    	ewalletview.firstLoad();
	    }
	}

}
