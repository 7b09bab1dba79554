// Stand-in for InMobi's InMobiBanner (com.inmobi.monetization:inmobi-ads, not served): an empty
// view whose load reports no fill to its listener.
package com.inmobi.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
	private BannerAdEventListener mListener;

	public InMobiBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(BannerAdEventListener listener) {
		mListener = listener;
	}

	public void load() {
		if (mListener != null)
			mListener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill"));
	}
}
