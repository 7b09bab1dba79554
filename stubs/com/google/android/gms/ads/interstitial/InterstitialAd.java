// Stand-in for AdMob's InterstitialAd (play-services-ads, not served): shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {
	public void show(Activity activity) {
	}
}
