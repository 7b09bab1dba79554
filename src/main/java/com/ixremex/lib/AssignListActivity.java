/*
 * Hosts an AssignListView over the activity's content view and lets the user add entries to it
 * through a picker screen. The list is built only when the intent carries extras; it is configured
 * from them and then loaded with command 171. The menu item opens FindDoctorActivity for a result;
 * the returned JSON record's userid is then sent to the list as an add request (type 1).
 */
package com.ixremex.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignListActivity extends baseActivity {
	AssignListView assignListView;
    protected  String userid = "";	
	private String venueid = "";
	private String nearby_svr = "https://www.appserver.example/";
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.like_activity);
	     
		disable_ads();
		
	    Bundle extras = getIntent().getExtras(); 
	      
		if(extras != null) {	 
			venueid = extras.getString("venueid","");		    
		    userid = extras.getString("userid","");		    
		      
		   	assignListView = new AssignListView(AssignListActivity.this,findViewById(android.R.id.content),userid,nearby_svr);
		   	// The list's fields are all set before firstLoad, since the first request is built
		   	// from them.
		   	assignListView.bfirst_loaded = false;
		   	assignListView.mHandler = mUpdateHandler;
		   	assignListView.venueid = venueid;
		   	assignListView.site = "apps";
		   	assignListView.profile_id = extras.getString("profile_id","");
		   	// 171 is the command AssignListView.getUrl turns into the list query, so the first
		   	// load fetches the current entries.
		   	assignListView.init_cmd  = 171;
		   	assignListView.firstLoad();
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	     super.onActivityResult(requestCode, resultCode, data);

	   	// 1000 is the request code passed to startActivityForResult in onOptionsItemSelected, so
	   	// only picker results are handled here.
	   	if(requestCode == 1000){
	   		if(resultCode == RESULT_OK) {
	   			try {	   				 
	   				JSONObject item = new JSONObject(data.getStringExtra("jso"));
	   				String docid = item.optString("userid");
	   				// Type 1 makes the reply to command 174 insert a new row instead of removing
	   				// one.
	   				assignListView.add_remove_doctor(docid,1);
	   				}
	   			catch(JSONException e) {}
	   			}
	      }
	   }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.assign_doctor ){
			Intent intent = new Intent(AssignListActivity.this, FindDoctorActivity.class);	        				
			intent.putExtra("userid", userid);        				
			intent.putExtra("APP_ID", "actif");
			intent.putExtra("change", true);
			intent.putExtra("change_text", "Add");
			intent.putExtra("venueid", venueid);
			startActivityForResult(intent, 1000);        				       				
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {				
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.assign_menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
}
