/*
 * Shows a scrolling list of doctor cards for one venue, built on baseScroller and driven by
 * numeric commands sent to the server's sc_functions.php script. Command 172 is the starting
 * command set in the constructor, and getUrl builds its whole query. Command 148 is a text search:
 * search_doctor must prepare its query string first, because getUrl only supplies the URL for it.
 * InsertItems gets the returned rows one at a time; 172 rows go to send_message, while 148 rows go
 * to the base class. The change flag switches both the card button's label and the message code it
 * sends.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindDoctorView extends baseScroller
{   
	/**
	 * Path segment placed between nearby_svr and the script name, so the request URL becomes
	 * nearby_svr + "apps/sc_functions.php".
	 */
	protected String site="apps";
	public String sync_date="2017-01-01";
	public String change_text ="";
	int total_event=0;
	public DatabaseHandler mOpenHelper;
	/**
	 * When true, cards show change_text on their button, skip the phone-verification check and
	 * send message 2000 instead of 1000.
	 */
	public boolean change=false;
	protected String nearby_svr;
	public String venueid;
	public FindDoctorView(Context context,View mainly,String auserid,String nearby_svr,String venueid)
	{   
	   super(context,mainly, (MyScrollView)mainly.findViewById(R.id.fragment_scroll_id), (LinearLayout)mainly.findViewById(R.id.big_frame), auserid, "id",true,true, true);
	   bot_scroll=false;
	   top_scroll=false;	   
	   // Command 172 is the one whose full query string getUrl builds itself.
	   init_cmd=172;
	   this.nearby_svr=nearby_svr;
	   mOpenHelper=BravivexApplication.getHelper(context);
	   this.venueid=venueid;
	  Log.d("actif","sync_date:"+sync_date);
	  
	}
	@Override
	protected boolean firstload_cond()
	{
		// Allows the first load only once, never while a request is running, and only after a user
		// id is known.
		return  !bfirst_loaded&&!bloading&&userid!=null;
	}
	public void search_doctor(String txt)
	{
		// Clearing first means search results replace the current cards instead of being added
		// after them.
		total_event=0;
		this.Clear();
		
		   
		try {
			// Percent-encodes the search text so spaces and symbols cannot break the query string,
			// e.g. "eye clinic" becomes "eye+clinic". If encoding throws, the empty catch means no
			// request is sent.
			txt=URLEncoder.encode(txt, "UTF-8");
			querystr="function_id="+String.valueOf(148)+
					 "&userid="+userid+
					 "&venueid="+venueid+
					 "&txt="+txt;
		    // querystr must already be set here, because getUrl's case 148 sets only the URL and
		    // keeps whatever querystr holds.
		    do_svr_action(148,null,null,true);
			
		} catch (UnsupportedEncodingException e) {
		}
		
	}
	@Override
    protected String getUrl(int cmd,View obj)
    {   
    	String url=null;   	
    	switch (cmd)
    	{
    	case 172:
    		url=nearby_svr+site+"/sc_functions.php";
    		querystr="function_id="+String.valueOf(172)+
    				 "&userid="+userid+
    				 "&moduleid=100&venueid="+venueid;
        	break;
    	case 148:
    		url=nearby_svr+site+"/sc_functions.php";
        	break;
    	}
    	// Any command other than 172 or 148 yields a null URL.
    	return url;
    }
    @Override
    protected View InsertLayer(final int cmd,JSONObject jsonObj)
    {   
    	View v=null;
    	try
    	{
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    v = vi.inflate(R.layout.doctor_layout, null);                                                    
	    // The row is kept as the card's tag so the button's click handler can read it back later.
	    v.setTag(jsonObj);  	    	
	     AQuery aq=new AQuery(v);	  
	     String logo=jsonObj.optString("profile_url");	
     BitmapAjaxCallback cb=new BitmapAjaxCallback(){
 		@Override
     	public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
          // A failed download leaves the image view as the layout defines it; a loaded bitmap is
          // cropped to a circle before display.
          if (bm == null) return;
          iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
     }};
     cb.url(logo).animation(AQuery.FADE_IN).ratio(1.0f);
     aq.id(R.id.profile_img).image(cb);
     String doctor_name= jsonObj.optString("title")+" "+jsonObj.optString("name");
     aq.id(R.id.doctor_name).text(doctor_name);
     
     aq.id(R.id.doctor_clinic).text(jsonObj.optString("subclinic"));
     aq.id(R.id.doctor_expertise).text(jsonObj.optString("expert"));
     aq.id(R.id.doctor_qualification).text(jsonObj.optString("qualification"));
     Button btn=(Button)v.findViewById(R.id.make_appointment);
     // The button carries its card and the card carries its row, so onClick reaches the row
     // through two getTag calls.
     btn.setTag(v);
     if(change)
    	 btn.setText(this.change_text);
   	 btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				   
			   if(userid.length()==0)
 	 		       {  showMsg("Please Sign-in");
 	 		          return; 	 		           
 	 		       }
			
 	 		 // Phone verification is only required outside change mode; in change mode a signed-in
 	 		 // user passes straight through.
 	 		 if(!mOpenHelper.get_meta_data(userid,"phone_verified").equals("1")&&!change)
 	 		     { showMsg("Please verify your phone number");
 	 		           return; 	 		           
 	 		      }
 
				View v=(View)arg0.getTag();
				JSONObject jsonObj=(JSONObject)v.getTag();
				   if(!change)
				    send_message(1000,null, jsonObj);
				   else
				     send_message(2000,null, jsonObj);   
			}
		});
    // Each queue field is written only when the row has that key, so missing keys keep the
    // layout's default text.
    if(jsonObj.has("queue_info1_q"))
 	    aq.id(R.id.queue_info1_q).text(jsonObj.optString("queue_info1_q"));
     if(jsonObj.has("queue_info1_c"))
  	   aq.id(R.id.queue_info1_c).text(jsonObj.optString("queue_info1_c"));
     if(jsonObj.has("queue_info1_w"))
  	   aq.id(R.id.queue_info1_w).text(jsonObj.optString("queue_info1_w"));      	  	    	    
     if(jsonObj.has("queue_info2_q"))
    	 aq.id(R.id.queue_info2_q).text(jsonObj.optString("queue_info2_q"));
     if(jsonObj.has("queue_info2_c"))
    	 aq.id(R.id.queue_info2_c).text(jsonObj.optString("queue_info2_c"));
     if(jsonObj.has("queue_info2_w"))
    	 aq.id(R.id.queue_info2_w).text(jsonObj.optString("queue_info2_w"));      	  	    	    
     if(jsonObj.has("queue_info3_q"))
    	 aq.id(R.id.queue_info3_q).text(jsonObj.optString("queue_info3_q"));
     if(jsonObj.has("queue_info3_c"))
    	 aq.id(R.id.queue_info3_c).text(jsonObj.optString("queue_info3_c"));
     if(jsonObj.has("queue_info3_w"))
    	 aq.id(R.id.queue_info3_w).text(jsonObj.optString("queue_info3_w"));      	  	    	     	    
	   
	    } 
    	catch (NullPointerException ex)
    	{}
	
    // If a null pointer occurs partway, the catch returns the card as far as it was filled, or
    // null if inflation itself failed.
    return v;
    	
    }
    @Override
    protected void onPostAction(int cmd,final View obj,boolean bnet_error)
    {

    	// The title view is hidden after either command's response, whether or not a network error
    	// occurred, since bnet_error is not checked.
    	if(cmd==172||cmd==148)
	      if(this.TitleView!=null)
	  	  {
	    	this.TitleView.setVisibility(View.GONE);
	  	  }
    	
    }
    @Override
    protected void InsertItems(int cmd,final View obj,final JSONArray json,final int index)
    {
     	
    	switch(cmd)
    	{
    	
    	case 172:
 	      try
 	      {     JSONObject jsonObj=json.getJSONObject(index);
              // Rows from command 172 go to send_message one by one and are not passed to
              // super.InsertItems.
              send_message(172,null, jsonObj);
 	      }
 	      catch (JSONException ex)
  		{
  			
  		} 
    		
    		break;
    	  case 148:
    	     try
    	      {     JSONObject jsonObj=json.getJSONObject(index);
                 
    	      }
    	      catch (JSONException ex)
     		{
     			
     		} 
		    // Search rows are passed to super.InsertItems, unlike the 172 rows above.
		    super.InsertItems(cmd,obj, json, index);
		  
		   break;
		    		
    	}
    	 
    }
    
}
