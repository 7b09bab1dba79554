/*
 * Shows a device id and three rating buttons; each button returns RESULT_OK to the caller with its
 * own starting intent plus a MODE extra of 0, 1 or 5.
 */
package com.bravivex.actif;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class RegistrationRating extends Activity {

    private Activity mAct;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	mAct = this;
    	setContentView(R.layout.register_rating);
    	Bundle b = getIntent().getExtras();
    	// Without extras neither the device id label nor the button listeners are set, so the
    	// buttons do nothing.
    	if (b!=null) {
        	String deviceid =  b.getString("deviceid");
        	((TextView)findViewById(R.id.deviceid)).setText("DeviceId:"+deviceid);

	    	((Button)findViewById(R.id.i_love_it)).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	// The result reuses the launching intent, so its original extras, such as
	            	// deviceid, go back along with MODE.
	            	Intent i = mAct.getIntent();
	            	i.putExtra("MODE", 0);
	                mAct.setResult(Activity.RESULT_OK, i);
	            	mAct.finish();
				}
	    	});
	    	((Button)findViewById(R.id.needs_work)).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	Intent i = mAct.getIntent();
	            	i.putExtra("MODE", 1);
	                mAct.setResult(Activity.RESULT_OK, i);
	            	mAct.finish();
				}
	    	});
	    	((Button)findViewById(R.id.maybe_later)).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	Intent i = mAct.getIntent();
	            	i.putExtra("MODE", 5);
	                mAct.setResult(Activity.RESULT_OK, i);
	            	mAct.finish();
				}
	    	});
    	}
	}
	/**
	 * Returns false for null; otherwise the whole text must match Android's EMAIL_ADDRESS pattern,
	 * not just contain an address.
	 */
	final  public static boolean isValidEmail(CharSequence target) {
	    if (target == null) 
	        return false;
	    else 
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	private void showMsg(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
				toast.getYOffset() / 2);
		toast.show();
	}
}
