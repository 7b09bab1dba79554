// Stand-in for InMobi's InMobiInterstitial (com.inmobi.monetization:inmobi-ads, not served):
// shows nothing.
package com.inmobi.ads;

public class InMobiInterstitial {
	public void show() {
	}
}
