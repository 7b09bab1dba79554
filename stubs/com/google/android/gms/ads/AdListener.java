// Stand-in for AdMob's AdListener (play-services-ads, not served): the ad events, none of which
// the AdView stand-in ever sends.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}
}
