// Stand-in for AdMob's AdView (play-services-ads, not served): an empty view that shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	// no ad is loaded: nothing happens and the listener is not called
	public void loadAd(AdRequest adRequest) {
	}

	// no ad unit is configured here
	public String getAdUnitId() {
		return null;
	}
}
