/*
 * Shows a scrolling list of promotion or service entries loaded from a server, and passes a
 * double-tapped entry's image on to a crop and resize screen. onCreate builds the PromotionView
 * only when the launching intent carries extras. It connects this activity's handler to the view
 * and then starts the first load and the server sync. The view later posts message 912 with a
 * bitmap. activity_handleMessage writes that bitmap to a PNG, starts CropResizeActivity on it and
 * clears the view's bshowing flag.
 */
package com.ixremex.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class PromotionActivity extends baseActivity  {
	private PromotionView promotionview = null;
	private String userid = "";
	private String venueid = "";

	private String nearby_svr = "https://www.promo-server.example/";
	private String nearby_svr2 = "https://www.promo-server.example/";
	/** Called when the activity is first created. */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.promotion_activity);
        
        disable_ads();

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		toolbar.setSubtitle("Promotions");
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			Random myRand = new Random();
			// nextInt(2) yields 0 or 1, so on average half the launches use nearby_svr2.
			int iRand = (myRand.nextInt(2) + 0);

			if(iRand==1)
				nearby_svr = nearby_svr2;

			// Defaults to "package". The view uses it both as the JSON field that marks an entry
			// for this screen and as the query flag "&<module_id>=1".
			String module_id = extras.getString("module_id", "package");
			if(module_id.equals("package"))
				toolbar.setSubtitle("Services");
			venueid = extras.getString("venueid", "");
			promotionview = new PromotionView(PromotionActivity.this, findViewById(android.R.id.content), userid, nearby_svr,module_id, venueid);
			promotionview.bfirst_loaded = false;
			// The handler must be set before loading, because the double-tap image load reports
			// back through it with message 912.
			promotionview.mHandler = mUpdateHandler;
			promotionview.firstLoad();
			promotionview.sync_server();
		}

    }
    
    @Override
    protected void activity_handleMessage(Message msg) {
    	try {
        	Log.d("actif", "activity_handleMessage:"+msg.what);	
        	if(msg.what == 912) {
        		Bitmap scaledBitmap = (Bitmap)msg.obj;
        		try {
        			File fotofolder = BravivexApplication.get_external_path();
        			// The name is fixed, so each new image overwrites the previous one, and the
        			// intent passes only the name.
        			File file = new File(fotofolder, "crop_img.png");
        			FileOutputStream out;
					try {
						out = new FileOutputStream(file);
						scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						Intent intent = new Intent(this, CropResizeActivity.class);
						intent.putExtra("file", "crop_img.png");
						intent.putExtra("width_ratio", 0.80f);
						// The value is 16/9, the same ratio PromotionView uses when it loads the
						// image at screen width.
						intent.putExtra("aspect_ratio", 1.777778f);
						intent.putExtra("resize_only", true);
						intent.putExtra("transparent_adjust", false);   
						intent.putExtra("min_width_ratio", 0.65f);   
						startActivity(intent);	
					} catch (IOException e) {
					}
				
					
					// Runs even when writing the file failed. Resetting bshowing lets the next
					// double tap start a new image load.
					scaledBitmap.recycle();
					promotionview.bshowing = false;
				} catch (Exception e){
					e.printStackTrace();
				}
        		
        	}
        	
    	} catch(Exception e){
    	}
    }

}
