// Stand-in for AdColony's AdColonyInterstitial (com.adcolony:sdk, not served): only the type is
// used (a field that stays null).
package com.adcolony.sdk;

public class AdColonyInterstitial {
	private AdColonyInterstitial() {
	}
}
