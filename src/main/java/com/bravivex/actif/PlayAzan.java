package com.bravivex.actif;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

// The azan screen that AzanPlayService starts (extras WaktuStr, WaktuSolat, AzanStr, EMULATED):
// the prayer, the city and the prayer clock while the azan plays; "Stop" stops the azan.
public class PlayAzan extends PlayAzanCustom {
	private String AzanStr = "";
	private String WaktuSolat = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_azan);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			WaktuStr = extras.getString("WaktuStr", "");
			WaktuSolat = extras.getString("WaktuSolat", "");
			AzanStr = extras.getString("AzanStr", "");
			emulated = extras.getBoolean("EMULATED", false);
		}
		if (actionBar != null)
			actionBar.setSubtitle(AzanStr);
		((TextView) findViewById(R.id.azan_name)).setText(AzanStr);
		((TextView) findViewById(R.id.azan_waktu)).setText(WaktuSolat);
		((TextView) findViewById(R.id.azan_city)).setText(Locality);
		findViewById(R.id.azan_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayer();
				finish();
			}
		});
		setupWaktuSolat();
		updateUI();
	}

	// the prayer clock, drawn again every second while the screen shows
	@Override
	public void updateUI() {
		super.updateUI();
		ImageView clock = (ImageView) findViewById(R.id.azan_clock);
		if (mWaktuSolatClock != null && clock != null) {
			Bitmap bmp = mWaktuSolatClock.DisplayWaktuSolat(false, prefEnglish);
			if (bmp != null)
				clock.setImageBitmap(bmp);
		}
		if (!pause_sync && mRedrawHandler != null)
			mRedrawHandler.sleep(1000);
	}
}
