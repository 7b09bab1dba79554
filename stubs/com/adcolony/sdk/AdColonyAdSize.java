// Stand-in for AdColony's AdColonyAdSize (com.adcolony:sdk, not served): the banner size name.
package com.adcolony.sdk;

public class AdColonyAdSize {
	public static final AdColonyAdSize BANNER = new AdColonyAdSize();

	private AdColonyAdSize() {
	}
}
