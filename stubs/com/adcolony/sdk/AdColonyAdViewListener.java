// Stand-in for AdColony's AdColonyAdViewListener (com.adcolony:sdk, not served): the answer to
// a banner request.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {
	public abstract void onRequestFilled(AdColonyAdView ad);

	public abstract void onRequestNotFilled(AdColonyZone zone);
}
