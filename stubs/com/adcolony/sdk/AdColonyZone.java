// Stand-in for AdColony's AdColonyZone (com.adcolony:sdk, not served): the zone of an unfilled
// request.
package com.adcolony.sdk;

public class AdColonyZone {
	AdColonyZone() {
	}
}
