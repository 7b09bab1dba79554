package com.ixremex.lib;

import android.content.Intent;

// The display service of the signage program: OnceServiceCore opening the display on its first start.
public class OnceService extends OnceServiceCore {

	@Override
	public Intent getSignalActivity() {
		return new Intent(this, SignageActivity.class);
	}
}
