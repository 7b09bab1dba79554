/*
 * Shows a paged list of a venue's followers in a scroll view and lets an admin change each
 * follower's status. onCreateView reads venueid, userid and solat_svr from the arguments, adds a
 * loading title card, and loads the first page at once when loadnow is set, otherwise via
 * firstLoad. Reaching the bottom starts getNews again, whose rows InsertNewsLayer places ahead of
 * the bottom loading card. idno, fidno, mode and card_index are shared by all of these, and
 * bloading stops a second page request while one runs. Each row's button launches getApprove,
 * which rewrites the row label and stored status.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bravivex.lib.MyScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Followings extends Fragment {
	private LinearLayout rl;
	public View TitleView;
	/**
	 * Every card whose layoutday child onConfigurationChanged resizes: the title loading view,
	 * each follower row and the bottom loading view.
	 */
	private ArrayList<View> DayArrays;
	private String venueid;
	private String userid;
	private boolean bloading=false;
	public boolean bfirst_loaded=false;
	private String nearby_svr;
	private boolean loadnow = false;
	/**
	 * Next slot inside the title layer; InsertTitle resets it to 0.
	 */
	int horiz_index=0;
	/**
	 * Number of cards counted into rl, used as the insertion index for new cards.
	 */
	int card_index=0;
	int xwidth, yheight;
	/**
	 * idno is the last received row's id, sent as id in modes 0 and 2; fidno is the first row's id
	 * in a mode 0 or 1 batch, sent as id in mode 1.
	 */
	private int idno=0;
	private int fidno=0;
	/**
	 * Request mode: 0 for the first page, 2 for later pages, 1 for rows placed at the top; it also
	 * picks where InsertNewsLayer puts each row.
	 */
	private int mode=0;
	/**
	 * When false, row buttons stay hidden except on the viewer's own row, and clicks do nothing.
	 */
	public boolean badmin=false;
	public boolean edit_enabled=false;
	/**
	 * Bottom loading card, created after the first getNews result and shown while a later page
	 * loads.
	 */
	public View BottomView=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Paging state is reset here because a fragment's view can be recreated while the instance
		// and its fields survive.
		idno=0;
		fidno=0;
		mode=0;
		card_index=0;
		bloading=false;
		bfirst_loaded=false;
		loadnow = false;
		venueid = getArguments().getString("venueid");
		userid = getArguments().getString("userid");		
		nearby_svr = getArguments().getString("solat_svr");

		
		DayArrays = new ArrayList<View>();
		View rootView = inflater.inflate(R.layout.fasting_calendar, container, false);

		MyScrollView myScrollView =    (MyScrollView) rootView.findViewById(R.id.fragment_scroll_id);		
		myScrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener () {
			@Override    
			public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
	    	    View view = (View) v.getChildAt(v.getChildCount() - 1);
	    	    // diff is zero when the last child's bottom meets the visible bottom: with top 0,
	    	    // bottom 2000, height 800 and scrollY 1200, diff = 2000 - (800 + 1200 + 0) = 0.
	    	    int diff = (view.getBottom() - (v.getHeight() + v.getScrollY() + view.getTop()));
	    	    if (diff == 0) {
	    	        // bottom reached: load the next page
	    	    	Log.d("WS", "MyScrollView: Bottom has been reached");
	    	    	// bloading is cleared only in getNews.onPostExecute, so repeated scroll events
	    	    	// at the bottom start a single request.
	    	    	if (!bloading)
	    	    	{
		    	    	bloading=true;
		    	    	if (BottomView!=null)
		    	    		BottomView.setVisibility(View.VISIBLE);
		    	    	// idno still 0 means no row has been received, so this is the first page;
		    	    	// otherwise mode 2 asks for rows after idno.
		    	    	if (idno==0)
		    	    		mode=0;
		    	    	else
		    	    		mode=2;
		   	    		// From API 11 AsyncTask.execute runs tasks serially, so the thread pool
		   	    		// executor lets this task run alongside others.
		   	    		if (Build.VERSION.SDK_INT >= 11) {				
		   	    			new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
		   	    		} else {
		   	    			new getNews().execute(getActivity());
		   	    		}
	    	    	}

	    	    
	    		    
	    	}
	    	if (v.getScrollY() == 0) {
	    	    Log.d("WS", "MyScrollView: top has been reached");
	    	}
		}           
	    
		});
			
		rl = (LinearLayout)rootView.findViewById(R.id.big_frame);
	    
	    // The title layer takes card slot 0; the loading view put in it becomes TitleView and is
	    // hidden once a page returns.
	    View pt=inflater.inflate(R.layout.layerui, null) ;
	    xwidth=getWidth(getActivity());
	    yheight = 530;
	    TitleView = InsertTitle(pt);
	    DayArrays.add(TitleView);
	    rl.addView(pt,card_index);
	    card_index++;	    
	    yheight = 330;
	    
		// Without loadnow the first page waits for an outside call to firstLoad.
		loadnow = getArguments().getBoolean("loadnow",false);
		if (loadnow)
			firstLoad();
		
			
		return rootView;
	}

	public void firstLoad()
	{
		// bfirst_loaded makes firstLoad act once per view; later pages come only from scrolling.
		if (!bfirst_loaded)
		{
			bfirst_loaded=true;
			bloading=true;
			if (Build.VERSION.SDK_INT >= 11) {				
				new getNews().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
			} else {
				new getNews().execute(getActivity());
			}
			
		}
		
	}
	void InsertNewsLayer(final JSONObject jsonObj) 
	{
	
		try {
			
			// getString and getInt throw when profile_url or id is absent, and the catch below
			// then drops the whole row.
			String profile_url = jsonObj.getString("profile_url");
			int id = jsonObj.getInt("id");
	    	    
			final View itemView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.following, null);
			LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.layoutday);
		    
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth-8, 130);
		    lp.setMargins(4, 1, 4, 1);
		    ll.setLayoutParams(lp);
		    
		    DayArrays.add(itemView);
		    
		    TextView tv = (TextView) itemView.findViewById(R.id.tv_displayname);
		    
		    String txt = jsonObj.getString("displayname");
		    
			// org.json's getString returns "null" for a JSON null, so a missing displayname falls
			// back to the userid.
			tv.setText(txt.equals("null")?jsonObj.getString("userid"):txt);

			TextView tv1 = (TextView) itemView.findViewById(R.id.tv_venue);
						
			String txt1 = jsonObj.getString("admin_status");
			
			if (txt1.equals("null") || txt1.equals("FOLLOW"))
			{
				tv1.setText("FOLLOW");
			}
			else
			{
				tv1.setText(jsonObj.getString("admin_status"));
			}
	    
		  Button btmember = (Button) itemView.findViewById(R.id.id_action_member);
		  btmember.setTag(jsonObj);
		  // Non-admins get no button, yet the viewer's own row always shows Remove; ADMIN and
		  // SUBADMIN rows are relabelled Remove as well.
		  if (!badmin)
			  btmember.setVisibility(View.GONE);
		  
		  if (userid.equals(jsonObj.optString("userid")))
		  {
			  btmember.setVisibility(View.VISIBLE);
			  btmember.setText("Remove");
		  }
		  
		  if (txt1.equals("ADMIN"))
		  {
			  btmember.setText("Remove");
		  }
		  if (txt1.equals("SUBADMIN"))
			  btmember.setText("Remove");
		  
		  btmember.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View view) {
			    	JSONObject tag = (JSONObject)view.getTag();

					  if (badmin)
					  {
						try {
						  Log.d("WS", "your are admin:"+tag.getString("admin_status"));
					      // The status is read from jsonObj, the same object set as the button
					      // tag, so getApprove's tag update changes what the next click sees.
					      String admin_status = jsonObj.getString("admin_status");

					    // ADMIN, SUBADMIN and MEMBER rows are demoted to FOLLOW after
					    // confirmation; rows with no status or FOLLOW are promoted to MEMBER.
					    if (admin_status.equals("ADMIN") || admin_status.equals("SUBADMIN"))
					    {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				            builder.setMessage(getResources().getString(R.string.remove_as_admin));
				            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int arg1) {
				                	try {
					            		if (Build.VERSION.SDK_INT >= 11) {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"FOLLOW",itemView)
					              	  		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
					            		} else {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"FOLLOW",itemView)
					              	  		.execute(getActivity());
					            		}
				                	}
		                		  catch (JSONException ex){
		                			  
		                		  }

				                }
				            }
				            );

				            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
				            
				            AlertDialog alert = builder.create();
				            alert.show();
	
					    }
					    if (admin_status.equals("MEMBER"))
					    {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				            builder.setMessage(getResources().getString(R.string.remove_as_member));
				            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface arg0, int arg1) {
				                	try {
					            		if (Build.VERSION.SDK_INT >= 11) {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"FOLLOW",itemView)
					              	  		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
					            		} else {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"FOLLOW",itemView)
					              	  		.execute(getActivity());
					            		}
				                	}
		                		  catch (JSONException ex){
		                			  
		                		  }

				                }
				            }
				            );

				            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
				            
				            AlertDialog alert = builder.create();
				            alert.show();
	
					    }
					    
					    if (admin_status.equals("null") || admin_status.equals("FOLLOW"))
					    {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				            builder.setMessage(getResources().getString(R.string.promote_to_member));
				            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface arg0, int arg1) {
				                	try {
					            		if (Build.VERSION.SDK_INT >= 11) {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"MEMBER",itemView)
					              	  		.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
					            		} else {
						              	  new getApprove(jsonObj.getString("venueid"),jsonObj.getString("userid"),"MEMBER",itemView)
					              	  		.execute(getActivity());
					            		}
				                	}
		                		  catch (JSONException ex){
		                			  
		                		  }

				                }
				            }
				            );

				            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
				            
				            AlertDialog alert = builder.create();
				            alert.show();
	
					    }
						}
						catch (JSONException ex) {
							
						}
					  }
						
			    }
			});
				   

		    	// The profile image is loaded through AQuery with corner rounding of 2.
		    	AQuery aq = new AQuery(itemView);
				ImageOptions options = new ImageOptions();
				options.round =2;
				
				aq.id(R.id.profile_image).image(profile_url, options);
		    
	      // Mode 2 puts the row one slot before card_index, ahead of the bottom loading card, and
	      // only once card_index exceeds 2; mode 1 puts it right after the title; mode 0 appends.
	      // E.g. title, three rows and the bottom card give card_index 5, so the next mode 2 row
	      // goes to index 4.
	      if (mode==2) {
	    	if (card_index>2)
	    		rl.addView(itemView,card_index-1);
	      }
	      else if (mode==1)
	    	rl.addView(itemView,1);
	      else
	    	rl.addView(itemView,card_index);
	    
	    // card_index grows for every row, whichever branch ran.
	    card_index++;
	    
			
		} catch (JSONException e) {
		}
		
	}
	
	/**
	 * Appends the loading card at card_index, full screen width and 70 px high.
	 */
	View InsertBottomLayer()
	{
		View itemView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);	    	    
		DayArrays.add(itemView);
		LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.layoutday);
	    
	    ll.setLayoutParams(new LinearLayout.LayoutParams(xwidth,70));
	    rl.addView(itemView,card_index);
	    card_index++;
	    return itemView;
	}
	
	/**
	 * Adds a loading view as the first child of the layer's layer_id container and returns it.
	 */
	View InsertTitle(View layer) 
	{

		View itemView=null;
		horiz_index=0;
	    itemView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
	    ((LinearLayout) layer.findViewById(R.id.layer_id)).addView(itemView,horiz_index);
	    LinearLayout ll = (LinearLayout) itemView.findViewById(R.id.layoutday);
	    ll.setLayoutParams(new LinearLayout.LayoutParams(xwidth,70));
	    horiz_index++;
		return itemView;
	}    
	    

	  

	/**
	 * Returns 1 for portrait, 2 for landscape and 0 for any other orientation.
	 */
	public int getScreenOrientation()
	{
	    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
	        return 1;
	    }
	    else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	        return 2;
	    }

	    return 0;
	}
	

	
	/**
	 * Screen width in pixels, from Display.getSize on API 13 and later, from the older getWidth
	 * below that.
	 */
	public static int getWidth(Context mContext) {
	    int width=0;
	    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
	    {
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	    }
	    else
	    {

	        width = display.getWidth();  // deprecated
	    }
	    return width;
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
      }
      else if((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)){
      }
      // Each stored card's layoutday is resized to the new width less 8 px and 130 px high, the
      // size rows get in InsertNewsLayer, including loading cards first sized 70 px high.
      for (int index = 0; index<DayArrays.size();index++)
      {
		    View view=DayArrays.get(index);
		    xwidth=getWidth(getActivity());

		    LinearLayout ll = (LinearLayout) view.findViewById(R.id.layoutday);
			    
			    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(xwidth-8, 130);
			    lp.setMargins(4, 1, 4, 1);
			    ll.setLayoutParams(lp);
      }

   }

	
	/**
	 * Builds a getfollower.php request from userid, venueid, mode and id; onPostExecute adds any
	 * returned rows and hides the loading cards.
	 */
	public class getNews extends AsyncTask<Context, Void, JSONArray> {
	    getNews()
	    {
	    	
	    }
	    @Override
	    protected JSONArray doInBackground(Context... params) 
	    {
	        String post_url;
	        
	        post_url = nearby_svr+"bravivex/getfollower.php?userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno);
	        // Mode 1 sends fidno, the first id seen, instead of idno, the last one.
	        if (mode==1)
	        	post_url = nearby_svr+"bravivex/getfollower.php?userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno);
			Log.d("WS", post_url);
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

	        
			return null;
	    }


		@Override
	    protected void onPostExecute(final JSONArray json) {
	    	if (json!=null){
	    		
	    		for (int i=0;i<json.length();i++){
					try {
						// idno ends as the last row's id, so the next mode 2 request continues
						// after it; fidno takes the first row's id in modes 0 and 1.
						idno=json.getJSONObject(i).getInt("id");
						if (mode==0&&i==0)
							fidno = idno;
						if (mode==1&&i==0)
							fidno = idno;
						InsertNewsLayer(json.getJSONObject(i));
					} catch (JSONException e) {
						
					} 
    	    	}
	    	}
			// Loading state is cleared and both loading cards hidden even when json is null, so
			// scrolling can start another request.
			bloading=false;
			if (BottomView==null)
				BottomView=InsertBottomLayer();
			TitleView.setVisibility(View.GONE);							
			BottomView.setVisibility(View.GONE);							
		}
	}	

		/**
		 * Sends one follower status change to approverequester.php; its venueid and mode fields
		 * shadow the fragment's, while userid in the URL is the fragment's viewer, passed as
		 * admin.
		 */
		public class getApprove extends AsyncTask<Context, Void, JSONArray> {
		    String venueid;
		    String app_userid;
		    View ll;
		    String mode;
		    getApprove(String venueid_,String userid_,String mode_,View ll_)
		    {
		    	venueid = venueid_;
		    	app_userid=userid_;
		    	ll = ll_;
		    	mode=mode_;
		    }
		    @Override
		    protected JSONArray doInBackground(Context... params) 
		    {
		        String post_url;

		        post_url = nearby_svr+"bravivex/approverequester.php?userid="+app_userid+"&venueid="+venueid+"&moduleid=ucafe&mode="+mode+"&admin="+userid;
		        
			    Log.d("WS", post_url);

			    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

				
				return null;
		    }


			@Override
		    protected void onPostExecute(final JSONArray json) {
		    	// On a reply the row label becomes Following for FOLLOW, otherwise MEMBER; making
		    	// the viewer a MEMBER also clears badmin.
		    	if (json!=null){
		    		TextView tv1 = (TextView) ll.findViewById(R.id.tv_venue);
		    		if (mode.equals("FOLLOW"))
		    		{
		    			tv1.setText("Following");
		    		}
		    		else
		    		{
		    			tv1.setText("MEMBER");
		    			if (app_userid.equals(userid))
		    				badmin = false;
		    		}
		    		//update the stored status on the button tag
       		  Button btmember = (Button) ll.findViewById(R.id.id_action_member);
			  JSONObject tag = (JSONObject)btmember.getTag();
			  try {
						// Writing the new status into the tag object keeps the row's click handler
						// in step with the change.
						tag.put("admin_status",mode);
					} catch (JSONException e) {
						
					}
							
		    	}
			}
		}
	
	
}
