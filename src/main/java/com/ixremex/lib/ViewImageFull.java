/*
 * Shows an image whose path or URL arrives in the launching intent, and lets the user share it as
 * a PNG from the menu. onCreate reads the extras into fields that the menu handler uses later.
 * url_link is both the image source and the file given to the file provider. whatsapp_only picks a
 * single fixed target package or a chooser, and text_info adds recommendation text. A CheckIn
 * helper gets the stored country code and the activity's handler, and message 149 shows a dialog
 * with the reward from its JSON.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import org.json.JSONObject;

import java.io.File;

public class ViewImageFull extends baseActivity {
	String url_link="";
	boolean text_info=false;
	boolean whatsapp_only=true;
	private CheckIn checkin=null;
	private String userid="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_img_full);
		Bundle extras = this.getIntent().getExtras();
		// Without extras, every field keeps its default and checkin stays null, so no image loads
		// and no handler is attached.
		if (extras != null) {
			url_link=extras.getString("url_link","");
			text_info=extras.getBoolean("text_info",false);
			whatsapp_only=extras.getBoolean("whatsapp_only",true);
			userid=extras.getString("userid","");
			AQuery aq = new AQuery(this);
			ImageOptions imgopt = new ImageOptions();
			imgopt.round = 2;
			aq.id(R.id.img_photo).image(url_link, imgopt);
			checkin=new CheckIn(this,true,userid);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Falls back to "MY" when no country code has been stored.
			checkin.country_code=settings.getString("countrycode","MY");
			checkin.mHandler=mUpdateHandler;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_image, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			// url_link must be a local file inside the provider's configured paths, or
			// getUriForFile throws IllegalArgumentException.
			Uri imgUri=FileProvider.getUriForFile(this,getResources().getString(R.string.file_provider),new File(url_link));
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			// Setting a package sends the intent straight to that app; otherwise a subject is
			// added and the chooser below is used instead.
			if (whatsapp_only) {
				shareIntent.setPackage("com.whatsapp");
			} else {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
			}
			if (text_info) {
				String shareBody="\nLet me recommend you this "+getResources().getString(R.string.app_name)+" app\n\n"; 
				shareBody =shareBody+ "https://play.google.com/store/apps/details?id="+getPackageName()+"\n\n";
				shareBody =shareBody+ "https://www.youtube.com/watch?v=gvbJWPaCjnY\n\n";
				shareIntent.putExtra(Intent.EXTRA_TEXT,shareBody);
			}
			shareIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
			shareIntent.setType("image/png");
			// Lets the receiving app read the content URI even though it has no other access to
			// this app's files.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try { 
				if (whatsapp_only) {
					startActivityForResult(shareIntent,7001);	
				} else {
					startActivityForResult(Intent.createChooser(shareIntent,
							"Recommend to friend:choose one"),7001);
				}
			} catch (ActivityNotFoundException ex) {
			}			
		}

		// Runs for every item, including after a share has been started.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void activity_handleMessage(Message msg) {
		if (msg.what==149) { //REWARD
			String s;
			Log.d("addrew","received");
			JSONObject json=(JSONObject) msg.obj;
			Log.d("addrew","received");
			// optDouble yields NaN when "reward" is missing or not numeric, and NaN > 0 is false,
			// so that case shows the maximum-reached text; a reward of 2.5 shows "You have earn
			// 2.5 reward point(s)".
			double X=json.optDouble("reward");
			Log.d("addrew","received:"+String.valueOf(X));
			if (X>0) {
				s="You have earn "+String.valueOf(X)+" reward point(s)"; 
			} else {
				s="0 reward point, maximum reward per day already achieved!"; 
			}
			
			try {
				AlertDialog.Builder alertDialog;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					alertDialog = new AlertDialog.Builder(this,android.R.style.Theme_Material_Dialog_Alert);
				else
					alertDialog = new AlertDialog.Builder(this);
				// The button's listener is empty, so pressing it only dismisses the dialog.
				alertDialog.setTitle(s)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} catch (Exception err1) {
			}
		}
	}	
	
}
