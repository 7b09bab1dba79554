/*
 * Hosts a DocList over the screen's content view. The list is built and loaded only when the
 * launching intent carries extras; userid comes from them, and venueid is an empty string when
 * absent.
 */
package com.bravivex.actif;

import android.os.Bundle;
import android.util.Log;

public class DocListActivity extends simpleActivity {

    private DocList doclist = null;
    private String userid="";
    private String nearby_svr="https://www.server.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

      setContentView(R.layout.like_activity);

      actionBar.setSubtitle("Doctor Status");

      activate_ads();


	   Bundle extras = getIntent().getExtras();
	    if (extras != null) {


	        userid =extras.getString("userid");
	        doclist=new DocList(this,findViewById(android.R.id.content), userid, nearby_svr);
	        doclist.venueid=extras.getString("venueid", "");
	        Log.d("CAFE", doclist.venueid);
	        doclist.firstLoad();

	    }




	}








}  // activity
