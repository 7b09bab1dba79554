// Stand-in for InMobi's BannerAdEventListener (com.inmobi.monetization:inmobi-ads, not served):
// the outcome of a banner load.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

public abstract class BannerAdEventListener {
	public abstract void onAdLoadSucceeded(InMobiBanner inMobiBanner);

	public abstract void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus status);
}
