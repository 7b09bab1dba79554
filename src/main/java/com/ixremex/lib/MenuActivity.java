package com.ixremex.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

// A menu item (MenuProfile): opened with userid, menuid and venueid
public class MenuActivity extends baseActivity {
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_PICK_CAMERA = 2;
	private MenuProfile menuprofile = null;
	private String userid = "";
	private String venueid = "";
	private String nearby_svr = "https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scroller);
		actionBar.setSubtitle("Menu");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			venueid = extras.getString("venueid", "");
			menuprofile = new MenuProfile(this, findViewById(android.R.id.content), userid, nearby_svr);
			menuprofile.menuid = extras.getString("menuid");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			menuprofile.countrycode = prefs.getString("countrycode", "MY");
			menuprofile.bfirst_loaded = false;
			menuprofile.mHandler = mUpdateHandler;
			menuprofile.firstLoad();
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		switch (msg.what) {
			case 801:
				menuprofile.EditMenuItem();
				break;
			case 802: {
				Intent intent = new Intent(this, ActivityCamera2.class);
				intent.putExtra("camera", true);
				startActivityForResult(intent, REQUEST_PICK_CAMERA);
				break;
			}
			case 803: {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_PICK_CAMERA) && resultCode == RESULT_OK && data != null)
			saveImage(data.getData());
	}

	// the new picture of the menu item goes up with the item's fields, as MenuItemFragment sends them
	private void saveImage(Uri uri) {
		JSONObject obj = (JSONObject) menuprofile.TitleView.getTag();
		if (obj == null || uri == null)
			return;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp == null)
				return;
			File file = new File(BravivexApplication.get_external_path(), "menu_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			String str = "venueid=" + URLEncoder.encode(obj.optString("venueid", venueid), "UTF-8");
			str += "&userid=" + URLEncoder.encode(userid, "UTF-8");
			str += "&menuname=" + URLEncoder.encode(obj.optString("name"), "UTF-8");
			str += "&price_unit=" + URLEncoder.encode(obj.optString("price_unit"), "UTF-8");
			str += "&def_quantity=" + URLEncoder.encode(String.valueOf(obj.optInt("def_quantity", 1)), "UTF-8");
			str += "&menu_type=" + URLEncoder.encode(obj.optString("menu_category"), "UTF-8");
			str += "&sub_category=" + URLEncoder.encode(obj.optString("sub_category"), "UTF-8");
			str += "&menu_desc=" + URLEncoder.encode(obj.optString("menu_desc"), "UTF-8");
			str += "&share=1";
			str += "&menuid=" + URLEncoder.encode(menuprofile.menuid, "UTF-8");
			Intent i = new Intent(this, UploadService.class);
			i.putExtra("querystr", str);
			i.putExtra("svr_url", "bravivex/upload_menuitem.php?");
			i.putExtra("filename", file.getAbsolutePath());
			startService(i);
			menuprofile.showMsg("Uploading...");
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		if (mCurrentLocation != null) {
			stopLocationUpdates();
			if (menuprofile != null)
				menuprofile.LocationChanged(mCurrentLocation);
		}
	}
}
