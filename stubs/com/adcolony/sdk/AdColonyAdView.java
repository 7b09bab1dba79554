// Stand-in for AdColony's AdColonyAdView (com.adcolony:sdk, not served): an empty view; the
// AdColony stand-in never fills a request, so none is made.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
	AdColonyAdView(Context context) {
		super(context);
	}
}
