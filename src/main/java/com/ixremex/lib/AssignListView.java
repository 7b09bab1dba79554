/*
 * Shows a scrolling list, built on genericScroller, with one inflated row per JSON record, and
 * sends add and remove requests for those records. Command 171 loads the list: getUrl builds its
 * URL and query, and InsertItems is called per record index to add a row. add_remove_doctor builds
 * a command 174 query and starts do_svr_action. When the reply comes back, InsertItems reads
 * action_type, set before the request, to either remove the row held in lview or insert the
 * returned record. lview is shared state: the remove button stores its row there, and that row is
 * the view passed with the request.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignListView extends genericScroller {

	public static   String APP_ID = "mymasjid";
	public String country_code = "";
	/**
	 * Row last chosen for removal; it is passed as obj to do_svr_action, so a remove reply deletes
	 * exactly this view.
	 */
	private View lview = null;
	private JSONArray json=null;
	public String profile_id = "";
	public String site = "";
	public String venueid = "";
	private String tag = "assignListView";	
	/**
	 * 0 means remove and 1 means add; the value is read only when the 174 reply arrives, so it
	 * must stay unchanged until then.
	 */
	protected int action_type = 0;

	public AssignListView(Context context,View view,String auserid,String nearby_svr)
	{		
		super(context, view,(MyScrollView)view.findViewById(R.id.fragment_scroll_id),(LinearLayout)view.findViewById(R.id.big_frame),auserid,nearby_svr);	
		bot_scroll=false;
		top_scroll=false;
		list_type = 0;
	}

	void add_remove_doctor(final String docid,final int type) {
		action_type = type;
	    // The query is built here because getUrl's 174 case only sets the URL and keeps querystr
	    // as it is.
	    querystr = "function_id=" + String.valueOf(174);
	    querystr+="&profile_id=" + profile_id;
	    querystr+="&venueid=" + venueid;
	    querystr+="&type=" + type;
	    querystr+="&docid=" + docid;	    
	    do_svr_action(174,lview,null,true);	    
	}
	
	@Override
	protected String getUrl(int cmd,View obj){
		String url=null;
		switch(cmd) {
					
		case 174:
			// Command 174 always uses the apps path, whatever site holds.
			url = nearby_svr + "apps/sc_functions.php";
			break;
		
		case 171:
			// Command 171 rebuilds the whole query, sending profile_id as the userid parameter,
			// and records 171 in list_type.
			url = nearby_svr + site + "/sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd);
			querystr+="&userid=" + profile_id;
			querystr+="&venueid=" + venueid;
			querystr+="&mode=" + String.valueOf(mode);
			querystr+="&id=" + String.valueOf(id_2);		
			querystr+="&country_code=" + country_code;		
				
			list_type = cmd;
			break;
		}
					
		Log.d(tag, url + "?" + querystr);		
		return url;
	}
	
	void insertSpecialistLayer(final JSONObject jso){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        	
		View view = inflater.inflate(R.layout.specialist_layout, null);        		
		AQuery aq = new AQuery(view);		
		// The row carries its record and the button carries the row, so the click handler reaches
		// the record through two getTag calls.
		view.setTag(jso);
		Button btn = (Button)view.findViewById(R.id.remove_id);									
		btn.setTag(view);			
		btn.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {			
				lview = (View) v.getTag();				
				JSONObject jso =  (JSONObject ) lview.getTag();
				AlertDialog.Builder alert = new  AlertDialog.Builder(AssignListView.this.context);
				alert.setTitle("Remove?");
				alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						JSONObject oitem = (JSONObject) lview.getTag(); 
						add_remove_doctor(oitem.optString("docid"),0);
						}
				});
				
				alert.setNegativeButton("NO",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						}
				});
				alert.show();
			}
		});	
		
		BitmapAjaxCallback bap;
		String doclink = jso.optString("doclink");			
		bap = new BitmapAjaxCallback() {
        	@Override
        		public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
        			// A failed load leaves the image view unchanged; otherwise the bitmap is shown
        			// cropped to a circle.
        			if (bm == null) return;
        			Bitmap output = GLClockDesign.getCirclularBitmap(bm);
        			iv.setImageBitmap(output);			
        		}};
         bap.url(doclink).animation(-1).ratio(1);
        ((AQuery) aq.id(R.id.doc_profile_img)).image(bap);
        
		String docname = jso.optString("title") + " " + jso.optString("name");			
		((AQuery) aq.id(R.id.doctor_name)).text(docname);		
		((AQuery) aq.id(R.id.doctor_clinic)).text(jso.optString("subclinic"));
		
		// In mode 2 with more than two children, the row goes before the last child (4 children
		// gives index 3), so the last child stays at the end; otherwise the row is appended.
		if(mode==2){
			if(rl.getChildCount()>2){
				rl.addView(view,rl.getChildCount()-1);
				}
			else
				rl.addView(view,rl.getChildCount());
			}
		else
			rl.addView(view,rl.getChildCount());
	}
	
	@Override
	protected void InsertItems(int cmd,final View obj,final JSONArray json,final int index){
		JSONObject jso = null;
		
			// A JSONException is ignored, so a bad record or index adds no row and shows no error.
			try {
				switch(cmd) {
					case 171:
					jso = json.getJSONObject(index);
					insertSpecialistLayer(jso);					
					break;
				 
					case 174:
						switch(action_type){
						case 0://remove
							// obj is the lview passed by add_remove_doctor, which is the row whose
							// remove button was confirmed.
							rl.removeView(obj);
							break;
							
						case 1://add new
							jso = json.getJSONObject(index);				
							insertSpecialistLayer(jso);					
							break;
							}
						break;
						
					}
				
				}
			catch(JSONException e) {}
		
	}
	
	@Override
	protected void onPostAction(int cmd,final View obj,boolean bTaskEnd){
		switch(cmd) {
				
			case 169:			
			case 170:	
			case 171:
				// After a 169, 170 or 171 load, the title view is hidden when it exists.
				if(TitleView != null){
					TitleView.setVisibility(View.GONE);								
					}
				break;

		}	
	}	
}
