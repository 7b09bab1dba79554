// Stand-in for the AdColony SDK's entry point (com.adcolony:sdk, not served): every banner
// request is answered with "not filled".
package com.adcolony.sdk;

public class AdColony {
	public static void requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
		listener.onRequestNotFilled(new AdColonyZone());
	}
}
