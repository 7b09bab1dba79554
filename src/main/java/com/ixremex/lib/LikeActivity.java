/*
 * Shows the likers of one post: the userid and post_ID extras configure a Liker bound to the
 * content view, and firstLoad then starts it.
 */
package com.ixremex.lib;

import android.os.Bundle;

public class LikeActivity extends simpleActivity
{
	private Liker liker = null;
	private String userid = "";
	private String nearby_svr = "https://www.server.example/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_activity);
        
		actionBar.setSubtitle("Likers");
		
		super.activate_ads();
		
		Bundle extras = getIntent().getExtras();
		// Without extras no Liker is created and nothing loads; post_ID must be set before
		// firstLoad.
		if(extras != null)
		{
			userid = extras.getString("userid");
			liker = new Liker(this, this.findViewById(android.R.id.content), userid, nearby_svr);
			
			liker.post_ID = extras.getInt("post_ID");
		
			liker.firstLoad();
			
		}
	
	}
}
