package com.ixremex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;

import org.json.JSONException;
import org.json.JSONObject;

// The signage display (program 2, run with SignageApplication): the venue's azan clock drawn by GLSignageCore
// for the venue set in meta_data signage/venueid, and the display service OnceService.
public class SignageActivity extends Activity {

	protected GLSurf mGLView = null;
	protected GLSignageCore mRenderer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DatabaseHandler helper = BravivexApplication.getHelper(this);
		mGLView = new GLSurf(this);
		mRenderer = new GLSignageCore(this, helper.get_meta_data("signage", "venueid"));
		mRenderer.init_done = true;
		mRenderer.mMsgHandler = new Handler(Looper.getMainLooper());
		try {
			mRenderer.venue_name = new JSONObject(helper.get_meta_data("venue", "profile")).optString("name");
		} catch (JSONException e) {
		}
		mGLView.mRenderer = mRenderer;
		mGLView.setRenderer(mRenderer);
		setContentView(mGLView);

		startService(new Intent(this, OnceService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
}
