// Stand-in for StartApp's Banner (com.startapp:inapp-sdk, not served): an empty view.
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {
	public Banner(Context context) {
		super(context);
	}
}
