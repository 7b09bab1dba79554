/*
 * Activity that only runs the base onCreate and sets no layout.
 */
package com.bravivex.actif;

import android.app.Activity;
import android.os.Bundle;

public class UploadMonitor extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
