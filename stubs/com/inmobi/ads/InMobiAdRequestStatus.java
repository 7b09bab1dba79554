// Stand-in for InMobi's InMobiAdRequestStatus (com.inmobi.monetization:inmobi-ads, not served):
// why a load failed.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	private final String mMessage;

	InMobiAdRequestStatus(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
