/*
 * Activity that only shows the play_quran layout when created; everything else comes from
 * simpleActivity.
 */
package com.ixremex.lib;

import android.os.Bundle;

public class QueueConfigActivity extends simpleActivity {   	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		 setContentView(R.layout.play_quran);
		
		 
	}		
	 
}
