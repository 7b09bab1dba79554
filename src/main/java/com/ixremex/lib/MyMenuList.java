/*
 * Shows a paged, browsable directory of venues, menus and events that a server returns as JSON.
 * The user can drill down, search, pick an entry to hand back to the calling activity, or order a
 * menu item with a quantity. Buttons, scrolling and row clicks call LoadNow or LoadMore or start
 * getMenuItems directly. That task builds its query from shared fields such as subcategory,
 * venueid, menucat, mode and idno, and its onPostExecute passes rows to InsertNewsLayer, which
 * adds venue, event or menu views to rl. The bloading flag keeps loads from overlapping, Clear
 * resets paging before a fresh list, and actions the fragment does not handle are posted as
 * Message codes to the host's mHandler.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMenuItems.doInBackground reads many of these fields on a worker thread while it builds the
 * request, so a change made after a task has started may or may not reach that request.
 */
public class MyMenuList extends Fragment {
	/**
	 * Quantity dialog view that was inflated most recently; its tag holds the menu item's JSON,
	 * and dialogClickListener reads the table id, quantity, take-away box and notes from it when
	 * Yes is pressed.
	 */
	private View Quatity;
	public String userid="";
	public MenuItemFragment df=null;
	public CheckinFragment df2=null;
    private String nearby_svr="https://www.cafeserver.example/";
	/**
	 * Handles code 100, which returns a chosen event, menu or venue to the calling activity, and
	 * code 101, which redraws a row from its tag.
	 */
	public UpdateHandler mUpdateHandler = new UpdateHandler();
	/**
	 * True while a getMenuItems task runs and cleared in its onPostExecute; while it is set,
	 * LoadNow, LoadMore, the scroll pager and row clicks start no further load.
	 */
	public boolean bloading=false;		
	/**
	 * Set by LoadNow so a second LoadNow call does nothing, and checked in onCreateView so the
	 * launch arguments are read only while no load has happened.
	 */
	public boolean  bfirst_loaded=false;
	int xwidth,yheight;
	private boolean loadnow=false;
	public boolean lock_change=false;
	public boolean edit_disabled=false;
	public View rootView;
	public View TitleView=null;
	private LinearLayout rl;
	int horiz_index=0;
	/**
	 * Paging mode, sent to the server and used to place new rows: 0 appends to a freshly cleared
	 * list, 1 inserts at index 1 just below the title loading view, and 2 inserts before the last
	 * child of rl.
	 */
	private int mode=0;
	/**
	 * Id of the last MENU, MENUITEM or VENUEITEM row received; it is sent as the id parameter in
	 * modes 0 and 2, and a value of 0 tells the scroll pager that no page has been loaded.
	 */
	private int idno=0;
	/**
	 * Id of the first row of a page loaded in mode 0 or 1; it replaces idno as the id parameter
	 * when mode is 1.
	 */
	private int fidno=0;
	public View BottomView=null;
	public String venueid="";
	/**
	 * Index of the last JSON row that InsertNewsLayer has drawn, so the odd row already placed as
	 * the right half of a twin layer is not drawn again; Clear resets it to -1.
	 */
	private int lastindex=-1;
	public boolean edited=false;
	public boolean bOrder=false;
	private String tableid="";
	/**
	 * Host handler for actions this fragment does not perform itself: 500 new venue, 600 plus page
	 * for a new menu item, 700 edit a row (with the row view as obj) and 300 after an order line
	 * is added.
	 */
	public Handler mHandler=null;
	public boolean badmin=false;
	/**
	 * Set to CATEGORY by LoadNow and emptied on every drill-down, so only the top-level request
	 * carries it.
	 */
	public String menu_catid="CATEGORY";
	public String menucat="";
	public String orderid="DRAFT";
	public String order_status="ORDERED";
	private boolean click_done=false;
	private boolean new_menu=false;
	public boolean browse_select=false;
	private String DirectoryID="MENU";
	/**
	 * Directory level being browsed; a click on a row moves it down a level (for example VENUE,
	 * VENUELIST, VENUEITEM, MENU), and paging on scroll runs only at MENUITEM and VENUEITEM.
	 */
	private String subcategory="VENUE";
	public String defsubcat="";
    private String moduleid="ucafe";
    public String cuserid="";
	private String take_away="0";
	public double lat=0,lng=0,distance=0;
	private boolean checkin=false;
	public String currency="";
	public boolean no_decimal_pre=false;
	public boolean order_readonly=false;	
	private int novenue=1;
	public LinearLayout ly;
	private CheckBox chk_listing;
	/**
	 * One-shot search text: doInBackground sends it with the next request and then empties it, so
	 * later pages and refreshes are plain listings again.
	 */
	private String search_param="";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// These per-view flags start over every time the view is created, even when the navigation
		// state below is kept.
		bloading=false;
		loadnow=false;
		edited=false;
        rootView = inflater.inflate(R.layout.mymenu, container, false);
        ly=(LinearLayout)rootView.findViewById(R.id.event_list_buttons0);
        ly.setVisibility(View.GONE);
        // Arguments are read only while no load has happened, so a view recreated after LoadNow
        // keeps the venue and level the user had reached.
        if (!bfirst_loaded) {
        	loadnow=getArguments().getBoolean("loadnow",false);
        	checkin=getArguments().getBoolean("checkin",false);
            venueid=getArguments().getString("venueid");
            moduleid="ucafe";
            lat=getArguments().getDouble("lat",0);
            lng=getArguments().getDouble("lng",0);
            userid=getArguments().getString("userid");
	    	bOrder=getArguments().getBoolean("order",false);
	    	badmin=getArguments().getBoolean("admin",false);
	    	novenue=getArguments().getInt("novenue",1);	    	
            subcategory=getArguments().getString("subcategory");
            // Keeps the starting level so the refresh button can return to it after the user has
            // drilled down.
            defsubcat=subcategory;
            click_done=getArguments().getBoolean("click_done",false);
            new_menu=getArguments().getBoolean("new_menu",false);
            if (new_menu) {
            	DirectoryID="MENU";
            }
            // A new_event argument overrides new_menu and switches the directory to events;
            // menucat starts from the same value.
            if (getArguments().getBoolean("new_event",false)) {
            	DirectoryID="EVENT";            	
            }
            menucat=DirectoryID;
        } 
        DatabaseHandler app=BravivexApplication.getHelper(getActivity().getApplicationContext());
        // The server base URL stored through DatabaseHandler replaces the default one, so every
        // request after this point goes to it.
        nearby_svr=app.get_nearby_svr();
        chk_listing=(CheckBox)rootView.findViewById(R.id.checkBox1);
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saved list-layout preference; InsertNewsLayer reads chk_listing for every row it draws,
        // so a toggle affects the next load but not rows already shown.
        chk_listing.setChecked(pref.getBoolean("LISTING",false));
        if (checkin) {
        	chk_listing.setVisibility(View.GONE);
        }
        // bOrder ends up true whatever the order argument said.
        bOrder=true;
	    chk_listing.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		SharedPreferences.Editor editor = pref.edit();
        		editor.putBoolean("LISTING",chk_listing.isChecked());
        		// commit writes the preference at once, so the next fragment created reads the new
        		// value.
        		editor.commit(); 
        	}
        });
	    
		 
        Button refresh;
        refresh=(Button)rootView.findViewById(R.id.refresh_id);
        if (checkin) {
        	refresh.setVisibility(View.GONE);
        }
        refresh.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// LoadNow returns at once while bfirst_loaded is set, so it is cleared here; while
        		// a load is running it stays set, and LoadNow also returns because bloading is
        		// true.
        		if (!bloading) {
        			bfirst_loaded=false;
        		}
        		subcategory=defsubcat;
        		LoadNow();
        	}
        });
        
        Button new_venue;
        new_venue=(Button)rootView.findViewById(R.id.new_id);
        if (!new_menu) {
            new_venue.setVisibility(View.GONE);        	
        }
        new_venue.setText("New Venue");
        if (venueid!=null && venueid.length()>0) new_venue.setText("New Menu");
        new_venue.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// With a venue chosen, the button always asks the host for a new menu item (page
        		// 1, code 601). Without one, the venue levels ask for a new venue (code 500) and
        		// every other level asks for a menu item.
        		if (venueid!=null && venueid.length()>0) {
        			df2=null;
        			NewMenuItem(1);        			
        		}
        		else {
        			if (subcategory.equals("VENUE") || subcategory.equals("VENUELIST")  || subcategory.equals("VENUEITEM")) {
        				df=null;
        				NewVenue();
        			}
        			else {
        				df2=null;
            			NewMenuItem(1);        			        				
        			}
        		}
        	}
        });
        

        Button search_btn;
        search_btn=(Button)rootView.findViewById(R.id.search_btn);
        if (checkin) {
        	search_btn.setVisibility(View.GONE);
        	rootView.findViewById(R.id.edit_search).setVisibility(View.GONE);
        }
        search_btn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		EditText et=(EditText)rootView.findViewById(R.id.edit_search);
        		// The text is stored rather than passed along, because the background task reads
        		// search_param when it builds the URL.
        		search_param=et.getText().toString();
        		// Clear empties the list and resets paging, so search results start from an empty
        		// list with the title loading view showing.
        		Clear();
	   			bloading=true;
	   			TitleView.setVisibility(View.VISIBLE);
	   			if (android.os.Build.VERSION.SDK_INT >= 11) 
	   				new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
	   			else new getMenuItems().execute(getActivity());        		
        	}
        });        
        
        MyScrollView scroll = (MyScrollView) rootView.findViewById(R.id.fragment_scroll_id);
        scroll.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
		    public void onScrollChanged(MyScrollView v,int x, int y, int oldx, int oldy) {
		        // The last child of the scroll view holds the content. diff is the gap between the
		        // bottom of the content and the bottom of the visible area; for example, content
		        // from 0 to 2000, a view height of 800 and a scroll of 1200 give
		        // 2000-(800+1200+0)=0, so the bottom has been reached.
		        View view = (View) v.getChildAt(v.getChildCount() - 1);
		        // Calculate the scrolldiff
		        int diff = (view.getBottom()-(v.getHeight()+ v.getScrollY()+view.getTop()));
		        // if diff is zero, then the bottom has been reached
		        if (diff == 0) {
		            Log.d("WS", "MyScrollView: Bottom has been reached");
		            // Only item levels fetch further pages; at category and venue levels, reaching
		            // the bottom only sets mode to 0.
		            if (subcategory.equals("MENUITEM") || subcategory.equals("VENUEITEM")) {
           	   	    	 if (!bloading) {
           	   	    		bloading=true;
           	   	    		if (BottomView!=null) {
           	   	    			BottomView.setVisibility(View.VISIBLE);
           	   	    		}
           	   	    		// With idno still 0 nothing has been paged, so mode 0 asks for the
           	   	    		// first page; otherwise mode 2 asks for rows after idno and places
           	   	    		// them above the bottom loading view.
           	   	    		if (idno==0) {
	           	   	    		mode=0;	           	   	    		
	   	                	}
	   	                	else {
	   	                		mode=2;
	   	                	}                	
           	   	    		if (android.os.Build.VERSION.SDK_INT >= 11) 
           	   	    			new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
           	   	    		else new getMenuItems().execute(getActivity());
           	   	    	}						   	        			
		            }
		            else mode=0;
		           
		      
		        }
		        if( v.getScrollY() == 0 ) {
		            Log.d("WS", "MyScrollView: top has been reached" );		            
	    		}
		    }
		});
		
		rl=(LinearLayout)rootView.findViewById(R.id.big_frame);
	    // The title layer holds the loading view that every load shows and then hides, and it
	    // stays the first child of rl.
	    View ll=inflater.inflate(R.layout.layerui, null);
	    xwidth=getWidth(getActivity());
	    yheight=730;
	    
	    TitleView=InsertTitle(ll);
	    rl.addView(ll);
		yheight=330;
        // This reset lets the LoadNow call just below pass its guard when the view is created
        // again.
        if (bfirst_loaded) {
        	bfirst_loaded=false;	           
        }
		if (loadnow) {
			LoadNow();			
		}
		
	    return rootView;
    }
   
   /**
    * Posts code 600 plus the page number to the host, so page 1 becomes 601; nothing happens when
    * no host handler is set.
    */
   public void NewMenuItem(int CurrentPage) {
	   	if (mHandler!=null) {
			Message msg=new Message();
			msg.what=600+CurrentPage;
			mHandler.sendMessage(msg);
		}	   
  }
   
  /**
   * Posts code 500 to the host to start creating a venue; nothing happens when no host handler is
   * set.
   */
  public void NewVenue() {
	   	if (mHandler!=null) {
			Message msg=new Message();
			msg.what=500;
			mHandler.sendMessage(msg);
		}	   
  }
   
  /**
   * Rebuilds rl so that it holds only a new title loading view and resets mode, the id counters
   * and lastindex. BottomView is set to null so the next onPostExecute adds a new footer.
   */
  public void Clear() {
    	rl.removeAllViews();
		LayoutInflater mInflater;
		mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View ll=mInflater.inflate(R.layout.layerui, null);
	    xwidth=getWidth(getActivity());
	    yheight=730;    
	    TitleView=InsertTitle(ll);
	    mode=0;
	    fidno=0;
	    idno=0;
	    lastindex=-1;
	    rl.addView(ll);
	    BottomView=null;
    }
   
	/**
	 * Puts a loading view into the layer's layer_id container at position 0 and returns it so
	 * callers can show and hide it as TitleView.
	 */
	View InsertTitle(View ll) {
		horiz_index=0;
		View childView;
		LayoutInflater mInflater;
		mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		childView=mInflater.inflate(R.layout.loading, null);
	    LinearLayout l=(LinearLayout) ll.findViewById(R.id.layer_id);
		l.addView(childView, horiz_index);
		LinearLayout mycaf=(LinearLayout)childView.findViewById(R.id.layoutday);
	    mycaf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    horiz_index++;
	    return childView;
	}
	
	/**
	 * Mode 0 means a fresh page, so the list is cleared first; in modes 1 and 2 the rows already
	 * shown stay and the new rows are placed around them.
	 */
	public void LoadMore() {
		if (!bloading) {
			bloading=true;
			TitleView.setVisibility(View.VISIBLE);
			if (mode==0) Clear();
			if (android.os.Build.VERSION.SDK_INT >= 11) 
   				new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
   			else new getMenuItems().execute(getActivity());        		
	         		        		
		}
	}
	
	/**
	 * Does nothing before onCreateView has made TitleView, after a first load, or while a load
	 * runs. Otherwise it resets the top-level category, clears the list and starts the fetch.
	 */
	public void LoadNow() {
		if (TitleView==null || bfirst_loaded || bloading) return;
		bfirst_loaded=true;
		menu_catid="CATEGORY";
		Clear();			
		TitleView.setVisibility(View.VISIBLE);
		bloading=true;
		if (android.os.Build.VERSION.SDK_INT >= 11) 
			new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
		else new getMenuItems().execute(getActivity());
						
		
	}
	 /**
	  * From API 13 on, the width comes from Display.getSize; older versions use the deprecated
	  * Display.getWidth.
	  */
	 public static int getWidth(Context mContext){
	        int width=0;
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        if(Build.VERSION.SDK_INT>12){

	            Point size = new Point();
	            display.getSize(size);
	            width = size.x;
	        }
	        else{
	            width = display.getWidth();  // deprecated
	        }
	        return width;
	    }
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
	        }else if(newConfig.orientation== Configuration.ORIENTATION_PORTRAIT){
	        }
	    }  
   
	 
	 /**
	  * Two-column row whose menu_arrange1 and menu_arrange2 containers are filled by getFirstView
	  * and getSecondView or their event versions. Mode 2 places it before the last child of rl
	  * only when rl has more than two children, mode 1 places it at index 1, and mode 0 appends
	  * it.
	  */
	 View InsertTwinLayer() {
			LayoutInflater mInflater2;
			mInflater2=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View grid=mInflater2.inflate(R.layout.horiz_grid, null);
			if (mode==2) {
				if (rl.getChildCount()>2)
		        	rl.addView(grid,rl.getChildCount()-1);
	        }
			else
	        if (mode==1) {
	        	rl.addView(grid,1);
	        }
	        else  rl.addView(grid);
		    return grid;
		}
		
		/**
		 * blist chooses the full-width list layout menu_grid2 over menu_grid; placement follows
		 * the same mode rules as InsertTwinLayer.
		 */
		View InsertOneLayer(boolean blist) {
			LayoutInflater mInflater2;
			mInflater2=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View grid;
			if (!blist) grid=mInflater2.inflate(R.layout.menu_grid, null);
			else grid=mInflater2.inflate(R.layout.menu_grid2, null);
			if (mode==2) {
				if (rl.getChildCount()>2)
		        	rl.addView(grid,rl.getChildCount()-1);
	        }
			else
	        if (mode==1) {
	        	rl.addView(grid,1);
	        }
	        else  rl.addView(grid);
		    return grid;
		}
		
		/**
		 * Inflates a menu cell into the left column of a twin row; getSecondView below does the
		 * same for the right column.
		 */
		View getFirstView(final View hl) {
			LayoutInflater mInflater;
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView=mInflater.inflate(R.layout.menu_grid, null);
			LinearLayout l=(LinearLayout) hl.findViewById(R.id.menu_arrange1);
		    l.addView(childView);
		    return childView;
		}
		View getSecondView(final View hl) {
			LayoutInflater mInflater;
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView=mInflater.inflate(R.layout.menu_grid, null);
			LinearLayout l=(LinearLayout) hl.findViewById(R.id.menu_arrange2);
		    l.addView(childView);
		    return childView;
		}
		
		/**
		 * Builds a venue card and always appends it at the end of rl, whatever the mode. If any
		 * lookup returns null, the NullPointerException is caught and this card is left out.
		 */
		void FillVenueItem(final JSONObject jo) {
			try {
				LayoutInflater mInflater;
				mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View ll=mInflater.inflate(R.layout.mycafe_grid4, null);    
				String url_link,file_desc,address;
				float fdistance;
				ll.setTag(jo);
				ll.setOnLongClickListener(new View.OnLongClickListener() {			 
				    @Override
				    public boolean onLongClick(View v) {
				    	JSONObject jo=(JSONObject)v.getTag();
				    	// A long press hands the venue back to the caller only for VENUEITEM and
				    	// VENUELIST rows and only when click_done was requested; other long
				    	// presses are consumed and do nothing.
				    	if (jo.optString("subcategory").equals("VENUEITEM") || jo.optString("subcategory").equals("VENUELIST")) {
				    		if (click_done==true) {
				    			Intent intent=getActivity().getIntent();
		  					    intent.putExtra("name",jo.optString("name"));
		  					    intent.putExtra("venueid",jo.optString("venueid"));
		  					    intent.putExtra("url_link",jo.optString("url_link"));
		  					    getActivity().setResult(getActivity().RESULT_OK,intent);
		   				     	getActivity().finish();
		   				    }				    		
				    	}		    				    			    	
				        return true;
				    }
				});
		        ll.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View n) {
		        		JSONObject jo=(JSONObject)n.getTag();		        		
		        		// A plain tap returns the venue only when click_done and checkin are both
		        		// set; otherwise the tap drills down a level.
		        		if (click_done==true && checkin) {
		        			Intent intent=getActivity().getIntent();
	  					    intent.putExtra("name",jo.optString("name"));
	  					    intent.putExtra("venueid",jo.optString("venueid"));
	  					    intent.putExtra("url_link",jo.optString("url_link"));
	  					    getActivity().setResult(getActivity().RESULT_OK,intent);
	   				     	getActivity().finish();
		        		}
		        		else {
		   				  if (!bloading) {
		   					  DirectoryID=menucat;
		   					  // Moves down one level: VENUE to VENUELIST, VENUELIST to VENUEITEM,
		   					  // VENUEITEM to MENU. A row with any other subcategory reloads the
		   					  // current level for the venue that was tapped.
		   					  if (jo.optString("subcategory").equals("VENUE")) subcategory="VENUELIST";
		   					  else if (jo.optString("subcategory").equals("VENUELIST")) subcategory="VENUEITEM";
		   					  else if (jo.optString("subcategory").equals("VENUEITEM")) subcategory="MENU";
				   			  menu_catid="";			   				
			   				  ((Button)rootView.findViewById(R.id.new_id)).setText("New Venue");
				   			  // The venue id of the tapped row scopes the next request, and Clear
				   			  // drops the current cards before the fetch starts.
				   			  venueid=jo.optString("venueid");	
				   			  Clear();
					   		  bloading=true;
					   		  TitleView.setVisibility(View.VISIBLE);
					   		  if (android.os.Build.VERSION.SDK_INT >= 11) 
					   			  new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
					   		  else new getMenuItems().execute(getActivity());
		   				  }
		   				  else showMsg("Busy");
		        		}
		        	}
		        });
				
				url_link=jo.optString("url_link");

				// A missing value and the text null both fall back to the default icon, since a
				// JSON null can reach optString as the text null.
				if (url_link.length()==0 || url_link.equals("null")) {
					url_link="https://www.cafeserver.example/cafe/images/mycafe512icon.png";
				}				
				ImageView log=(ImageView)ll.findViewById(R.id.flow_control);
				String flow_ready=jo.optString("order_flow_ready");
				// The flow-control icon shows only when order_flow_ready is exactly the string 1.
				if (!flow_ready.equals("1")) {
					log.setVisibility(View.GONE);
				}
				log=(ImageView)ll.findViewById(R.id.data_source);
				if (!jo.optString("data_source").equals("bravivex")) {
					log.setVisibility(View.GONE);
				}
				AQuery aq = new AQuery(ll);				
		        file_desc=jo.optString("name");
		        aq.id(R.id.tv_file_desc).text(file_desc);		        
		        String temp=jo.optString("locality");
		        String ctemp=jo.optString("city");		        
		        // Locality and city are joined only when both are present, for example North and
		        // Metro give North, Metro. Otherwise only the city is used, and the row is hidden
		        // when that is empty too.
		        if (temp.length()>0 && ctemp.length()>0) address=temp+", "+jo.optString("city");
		        else address=jo.optString("city");
		        if (address.length()>0) {
		        	aq.id(R.id.tv_location).text(address);
		        }
		        else {
		        	TextView neg=(TextView)ll.findViewById(R.id.tv_location);
		        	neg.setVisibility(View.GONE);
		        }
		        if (jo.optString("venue_desc").length()==0) {
		        	TextView neg=(TextView)ll.findViewById(R.id.tv_desc);
		        	neg.setVisibility(View.GONE);
		        }
		        else {
		        	aq.id(R.id.tv_desc).text(jo.optString("venue_desc"));
		        }
		        int total_favorite=jo.optInt("FOLLOW"); 
		        aq.id(R.id.tv_following).text("Bookmarks ("+String.valueOf(total_favorite)+")");
		        int admin=jo.optInt("ADMIN");  
		        aq.id(R.id.tv_admin).text("Admin ("+String.valueOf(admin)+")");
		        // The server distance is in miles and is shown in kilometres; for example 2.5
		        // becomes 2.5*1.609344=4.02336, shown as 4.02 km.
		        fdistance=Float.valueOf(jo.optString("distance"));		        
		        
		        temp=""; 
		        if (jo.optString("ahli_type").equals("SUBSCRIBE")) {
		        	temp="Following";
		        }		        
		        String venue_type=jo.optString("venue_type");
		        if (temp.length()>0) venue_type+="/"+temp;  
		        venue_type=jo.optString("public_status");
		        double dist=fdistance*1.609344;
		        String fs=String.format("%.2f km", dist);
		        aq.id(R.id.tv_distance).text(fs);
		        
		        // AQuery loads the image with memory and file caching, a target width of 200 and
		        // an aspect ratio of 1.
		        aq.id(R.id.mosque_image).image(url_link,true, true,200,0,null,0, 1);
				rl.addView(ll);
			}
			catch(NullPointerException e) {
				
			}
		}
		
        /**
         * Switches the field to InputType.TYPE_NULL so it takes no typed input, then asks the
         * input method manager to hide the keyboard for its window.
         */
        protected void hideSoftKeyboard(EditText input) {
	        input.setInputType(InputType.TYPE_NULL);
	        InputMethodManager imm1 = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm1.hideSoftInputFromWindow(input.getWindowToken(), 0);
	    }
		
		/**
		 * Event version of InsertOneLayer: blist chooses event_grid2 over event_grid, and
		 * placement follows the same mode rules.
		 */
		View InsertOneEventLayer(boolean blist) {
			LayoutInflater mInflater2;
			mInflater2=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View grid;
			if (!blist) grid=mInflater2.inflate(R.layout.event_grid, null);
			else grid=mInflater2.inflate(R.layout.event_grid2, null);
			if (mode==2) {
				if (rl.getChildCount()>2)
		        	rl.addView(grid,rl.getChildCount()-1);
	        }
			else
	        if (mode==1) {
	        	rl.addView(grid,1);
	        }
	        else  rl.addView(grid);
		    return grid;
		}
		
		/**
		 * Inflates an event cell into the left column of a twin row; getSecondEventView fills the
		 * right column.
		 */
		View getFirstEventView(final View hl) {
			LayoutInflater mInflater;
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView=mInflater.inflate(R.layout.event_grid, null);
			LinearLayout l=(LinearLayout) hl.findViewById(R.id.menu_arrange1);
		    l.addView(childView);
		    return childView;
		}
		View getSecondEventView(final View hl) {
			LayoutInflater mInflater;
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View childView=mInflater.inflate(R.layout.event_grid, null);
			LinearLayout l=(LinearLayout) hl.findViewById(R.id.menu_arrange2);
		    l.addView(childView);
		    return childView;
		}
		/**
		 * Draws row index of the page. Venue rows become cards. An EVENT or MENU category row met
		 * while browsing items gets its own full row and returns. Other event and menu rows are
		 * paired unless list mode is on.
		 */
		void InsertNewsLayer(final JSONArray json,int index,int json_len) {
			try {
				if (json.getJSONObject(index).optString("subcategory").equals("VENUEITEM")) {
					FillVenueItem(json.getJSONObject(index));
				}
				if (json.getJSONObject(index).optString("subcategory").equals("VENUELIST")) {
					FillVenueItem(json.getJSONObject(index));					
				}	
				if (json.getJSONObject(index).optString("subcategory").equals("EVENT") || json.getJSONObject(index).optString("subcategory").equals("EVENTITEM")) {
					if ((subcategory.equals("EVENTITEM")) && (json.getJSONObject(index).optString("subcategory").equals("EVENT"))) {
						View grid=InsertOneEventLayer(chk_listing.isChecked());
						FillEventParam(grid,json.getJSONObject(index),false);
						return;						
					}
					
					// Pairing example for a grid page of 5 rows: index 0 draws 0 and 1 as a twin
					// with lastindex 1; index 1 is skipped; index 2 draws 2 and 3; index 3 is
					// skipped; index 4 has no partner, so it gets a single row.
					int dummy=index%2;
					boolean layout=false;
					if (chk_listing.isChecked()) layout=true;
					// in list mode every item gets its own row, otherwise even items start a pair
					if ((dummy==0)  && (!layout)) {
						if ((index+1)<json_len) {
							View grid=InsertTwinLayer();							
							FillEventParam(getFirstEventView(grid),json.getJSONObject(index),true);
							FillEventParam(getSecondEventView(grid),json.getJSONObject(index+1),true);
							lastindex=index+1;
						}
						else {
							View grid=InsertOneEventLayer(false); 
							FillEventParam(grid,json.getJSONObject(index),true);
							lastindex=index;
						}
					}
					else {
						// An odd index, or any index in list mode, draws a single row unless the
						// twin step before already drew it as the right half.
						if (lastindex!=index) {
							View grid=InsertOneEventLayer(chk_listing.isChecked()); 					
							FillEventParam(grid,json.getJSONObject(index),true);						
						}
						lastindex=index;
					}							
				}
				if (json.getJSONObject(index).optString("subcategory").equals("MENU") || json.getJSONObject(index).optString("subcategory").equals("MENUITEM")) {
					if ((subcategory.equals("MENUITEM")) && (json.getJSONObject(index).optString("subcategory").equals("MENU"))) {
						View grid=InsertOneLayer(chk_listing.isChecked());
						FillParam(grid,json.getJSONObject(index),false); 
						return;						
					}
					int dummy=index%2;
					boolean layout=false;
					if (chk_listing.isChecked()) layout=true;
					if ((dummy==0)  && (!layout)) {
						if ((index+1)<json_len) {
							View grid=InsertTwinLayer();							
							FillParam(getFirstView(grid),json.getJSONObject(index),true);
							FillParam(getSecondView(grid),json.getJSONObject(index+1),true);
							lastindex=index+1;
						}
						else {
							View grid=InsertOneLayer(false);
							FillParam(grid,json.getJSONObject(index),true);
							lastindex=index;
						}
					}
					else {
						if (lastindex!=index) {
							View grid=InsertOneLayer(chk_listing.isChecked());
							FillParam(grid,json.getJSONObject(index),true);						
						}
						lastindex=index;
					}
				}	
			}
			catch(JSONException e) {
				
			}
		
		}
		
		/**
		 * Fills an event cell and wires its taps. bdetail is taken but no branch here reads it,
		 * and the rating views are always hidden.
		 */
		void FillEventParam(final View ll,final JSONObject jo,boolean bdetail) {
				ll.setTag(jo);
				ll.setOnLongClickListener(new View.OnLongClickListener() {			 
				    @Override
				    public boolean onLongClick(View v) {				    				    	   				    
				    	// Only an admin or the row's owner can long-press, and only a MENUITEM row
				    	// sends code 700 with this cell as obj; edited records that an edit was
				    	// started.
				    	if (badmin || userid.equals(jo.optString("userid"))) {
				    		if (jo.optString("subcategory").equals("MENUITEM")) {
					    		if (mHandler!=null) {
									Message msg=new Message();
									msg.what=700;
									msg.obj=ll;
									mHandler.sendMessage(msg);				
									edited=true;
					   			}
				    		}
				    	}
				        return true;
				    }
				});
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View n) {
						JSONObject jo=(JSONObject)n.getTag();	
						// With click_done, an EVENTITEM tap hands the event's fields back through
						// the activity's own intent and finishes it.
						if (click_done==true && jo.optString("subcategory").equals("EVENTITEM")) {							 
								 Intent intent=getActivity().getIntent();
							 	 intent.putExtra("event_name",jo.optString("event_name"));
							 	 intent.putExtra("venueid",jo.optString("venueid"));
							 	 intent.putExtra("eventid",jo.optString("eventid"));
							 	 intent.putExtra("speakers",jo.optString("speakers"));
							 	 intent.putExtra("duration",jo.optInt("duration"));
							 	 intent.putExtra("start_date",jo.optDouble("start_date"));
							 	 intent.putExtra("event_desc",jo.optString("event_desc"));
							 	 intent.putExtra("url_link",jo.optString("url_link2")); 	 	 		    				     
							 	 getActivity().setResult(getActivity().RESULT_OK,intent);
				    		     getActivity().finish();
						}
						else
						if (jo.optString("subcategory").equals("EVENTSUB")) { // event sub category
				   			  // Drilling into an event category needs a non-empty orderid (it
				   			  // starts as DRAFT) and no load in progress; the category name
				   			  // becomes the menucat of the next request.
				   			  if (orderid.length()>0) {
				   				  if (!bloading) {
				   					  menucat=jo.optString("name");
					   				  DirectoryID=menucat;
					   				  subcategory="EVENTITEM";	   					  
				   					  menu_catid="";
				   					  ((Button)rootView.findViewById(R.id.new_id)).setText("New Event");
				   					  Clear();
					   				  bloading=true;
					   				  TitleView.setVisibility(View.VISIBLE);
					   				  if (android.os.Build.VERSION.SDK_INT >= 11) 
					   					  new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
					   				 else new getMenuItems().execute(getActivity());
				   				  }
				   				  else showMsg("Busy");
				   			  }
				   			  else showMsg("Can't select now!");				   		
						}
						else
						if (jo.optString("subcategory").equals("EVENT")) { // event category
				   			  if (orderid.length()>0) {
				   				  if (!bloading) {
				   					  menucat=jo.optString("name");
					   				  DirectoryID=menucat;
					   				  subcategory="EVENTITEM";
					   				  menu_catid="";
				   					  ((Button)rootView.findViewById(R.id.new_id)).setText("New Event");
				   					  Clear();
					   				  bloading=true;
					   				  TitleView.setVisibility(View.VISIBLE);
					   				  if (android.os.Build.VERSION.SDK_INT >= 11) 
					   					new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
					   				 else new getMenuItems().execute(getActivity());
				   				  }
				   				  else showMsg("Busy");
								}
				   			else showMsg("Can't select now!");
						}
						else
				    	if (jo.optString("subcategory").equals("EVENTITEM")) {
				    			if (!edit_disabled && !lock_change && (orderid.length()>0) && (order_status.equals("ORDERED")) && (userid.length()>0)) {
			    			 
				    			}
				    			else {
				    				showMsg("Can't select now!");
				    			}
				    	} 					
						
					}
			});				
			ImageView share=(ImageView)ll.findViewById(R.id.share_id);
			// The share icon hides when share is 0 and always hides for EVENT and EVENTSUB rows.
			if (jo.optString("share").equals("0")) share.setVisibility(View.GONE);
			else share.setVisibility(View.VISIBLE);	
			if (jo.optString("subcategory").equals("EVENT")) share.setVisibility(View.GONE);
			if (jo.optString("subcategory").equals("EVENTSUB")) share.setVisibility(View.GONE);
			
			AQuery aq = new AQuery(ll);
			String file_desc=jo.optString("event_name");
			aq.id(R.id.tv_file_desc).text(file_desc);
			String desc=jo.optString("event_desc");
			if (desc.equals("null") || desc.length()==0) {
				TextView neg=(TextView)ll.findViewById(R.id.menu_desc);
				neg.setVisibility(View.GONE); 
			}
			else {
				aq.id(R.id.menu_desc).text(desc);
			}
			// The rating text is filled in here, but the rating bar and that text are hidden just
			// below, so event cells never show a rating.
			aq.id(R.id.tv_rating_value).text(String.format("%.2f",jo.optDouble("rating_value"))+" ("+jo.optString("total_rating")+")");
			RatingBar ratingBar=(RatingBar)ll.findViewById(R.id.ratingBar1);
			ratingBar.setVisibility(View.GONE);
			ratingBar.setVisibility(View.GONE);
			((TextView)ll.findViewById(R.id.tv_rating_value)).setVisibility(View.GONE);
			 
			String url_link=jo.optString("url_link2");			
			if (url_link.length()==0 || url_link.equals("null")) url_link="https://foursquare.com/img/categories/building/default_88.png";
			if (jo.optString("subcategory").equals("EVENTITEM")) {
				// Only EVENTITEM rows show the duration in minutes and the speakers; category rows
				// keep whatever the layout contains.
				aq.id(R.id.tv_menu_category).text(jo.optString("duration")+" minute(s)");
				aq.id(R.id.tv_sub_category).text(jo.optString("speakers"));  
			}
			aq.id(R.id.mosque_image).progress(null).image(url_link,true, true,200,0,null,0, 1);
			LinearLayout mycaf=(LinearLayout)ll.findViewById(R.id.layoutday);
	        mycaf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	        
			
		}
	
		/**
		 * Fills a menu cell and wires its taps. bdetail false, or a MENU or MENUSUB row, hides the
		 * rating bar and rating text.
		 */
		void FillParam(final View ll,final JSONObject jo,boolean bdetail) {
				ll.setTag(jo);
				ll.setOnLongClickListener(new View.OnLongClickListener() {			 
				    @Override
				    public boolean onLongClick(View v) {				    				    	   				    				    	
				    	// Only an admin or the row's owner can long-press, and only a MENUITEM
				    	// sends code 700 with this cell as obj; UpdateHandler code 101 can later
				    	// redraw the same cell from its tag.
				    	if (badmin || userid.equals(jo.optString("userid"))) {
				    		if (jo.optString("subcategory").equals("MENUITEM")) {
					    		if (mHandler!=null) {
									Message msg=new Message();
									msg.what=700;
									msg.obj=ll;
									mHandler.sendMessage(msg);				
									edited=true;
					   			}
				    		}
				    	}
				        return true;
				    }
				});
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View n) {
						JSONObject jo=(JSONObject)n.getTag();	
						if (click_done==true && jo.optString("subcategory").equals("EVENTITEM")) {							 
								 Intent intent=getActivity().getIntent();
							 	 intent.putExtra("event_name",jo.optString("event_name"));
							 	 intent.putExtra("venueid",jo.optString("venueid"));
							 	 intent.putExtra("eventid",jo.optString("eventid"));
							 	 intent.putExtra("speakers",jo.optString("speakers"));
							 	 intent.putExtra("duration",jo.optInt("duration"));
							 	 intent.putExtra("start_date",jo.optDouble("start_date"));
							 	 intent.putExtra("event_desc",jo.optString("event_desc"));
							 	 intent.putExtra("url_link",jo.optString("url_link2")); 	 	 		    				     
							 	 getActivity().setResult(getActivity().RESULT_OK,intent);
				    		     getActivity().finish();
						}
						else
						if (click_done==true && jo.optString("subcategory").equals("MENUITEM")) {							 
			 								 Intent intent=getActivity().getIntent();
											 intent.putExtra("name",jo.optString("name"));
											 intent.putExtra("venueid",jo.optString("venueid"));
											 intent.putExtra("menuid",jo.optString("menuid"));
											 intent.putExtra("total_rating",jo.optInt("total_rating"));
				 							 intent.putExtra("rating_value",jo.optDouble("rating_value"));
				 							 intent.putExtra("menu_desc",jo.optString("menu_desc"));
				 							 intent.putExtra("url_link",jo.optString("url_link2")); 	 	 		    				     
				 				     		 getActivity().setResult(getActivity().RESULT_OK,intent);
				 				     		 getActivity().finish();
						}
						else
						if (jo.optString("subcategory").equals("MENUSUB")) { // menu sub category
				   			  // MENUSUB and MENU taps both drill into MENUITEM rows filed under
				   			  // the tapped name; this needs a non-empty orderid and no load in
				   			  // progress.
				   			  if (orderid.length()>0) {
				   				  if (!bloading) {
				   					  menucat=jo.optString("name");
					   				  DirectoryID=menucat;
					   				  subcategory="MENUITEM";
				   					  menu_catid="";
				   					  ((Button)rootView.findViewById(R.id.new_id)).setText("New Menu");
				   					  Clear();
					   				  bloading=true;
					   				  TitleView.setVisibility(View.VISIBLE);
					   				  if (android.os.Build.VERSION.SDK_INT >= 11) 
					   					  new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
					   				 else new getMenuItems().execute(getActivity());
				   				  }
				   				  else showMsg("Busy");
				   			  }
				   			  else showMsg("Can't select now!");				   		
						}
						else
						if (jo.optString("subcategory").equals("MENU")) { // menu category
				   			  if (orderid.length()>0) {
				   				  if (!bloading) {				   					  
				   					  menucat=jo.optString("name");
					   				  DirectoryID=menucat;
				   					  subcategory="MENUITEM";
				   					  menu_catid="";
				   					  ((Button)rootView.findViewById(R.id.new_id)).setText("New Menu");
				   					  Clear();
					   				  bloading=true;
					   				  TitleView.setVisibility(View.VISIBLE);
					   				  if (android.os.Build.VERSION.SDK_INT >= 11) 
					   					new getMenuItems().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
					   				 else new getMenuItems().execute(getActivity());
				   				  }
				   				  else showMsg("Busy");
				   			  }
				   			  else showMsg("Can't select now!");
						}
						else
				    	if (jo.optString("subcategory").equals("MENUITEM")) { // menuitem
				    			// Ordering needs editing allowed, no lock, an order id, status
				    			// ORDERED and a known user; otherwise the user only sees Can't
				    			// select now!.
				    			if (!edit_disabled && !lock_change && (orderid.length()>0) && (order_status.equals("ORDERED")) && (userid.length()>0)) {
				    				  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    				  builder.setMessage("Quantity:");
				    				  LayoutInflater mInflater2;
				    				  mInflater2=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    				  // The dialog view is kept in Quatity with the item JSON as
				    				  // its tag, because dialogClickListener reads it after Yes is
				    				  // pressed.
				    				  Quatity=mInflater2.inflate(R.layout.quantity, null);				    				  				    				  
				    				  Quatity.setTag(jo);
				    				  NumberPicker np = (NumberPicker)Quatity.findViewById(R.id.numberPicker1);
				    				  np.setMinValue(1);				    				 
				    				  np.setMaxValue(30);
				    				  // The default quantity is cut to an int for the picker, for
				    				  // example 2.9 becomes 2, and a missing value gives NaN,
				    				  // which casts to 0.
				    				  double qty=jo.optDouble("def_quantity");				    				  
				    				  np.setValue((int)qty);
				    				  EditText et_table=(EditText)Quatity.findViewById(R.id.id_tableid);
				    				  // The table id typed for the previous order fills the field
				    				  // in advance.
				    				  et_table.setText(tableid);
				    				  builder.setView(Quatity);				
								      builder.setMessage("Select this?").setPositiveButton("Yes", dialogClickListener)
								          .setNegativeButton("No", dialogClickListener).show();
				    			}
				    			else {
				    				showMsg("Can't select now!");
				    			}
				    	} 					
						
					}
			});				
			ImageView share=(ImageView)ll.findViewById(R.id.share_id);
			// The share icon hides when share is 0 and always hides for MENU and MENUSUB rows.
			if (jo.optString("share").equals("0")) share.setVisibility(View.GONE);
			else share.setVisibility(View.VISIBLE);	
			if (jo.optString("subcategory").equals("MENU")) share.setVisibility(View.GONE);
			if (jo.optString("subcategory").equals("MENUSUB")) share.setVisibility(View.GONE);
			
			AQuery aq = new AQuery(ll);					
			String file_desc=jo.optString("name");
			aq.id(R.id.tv_file_desc).text(file_desc);
			String desc=jo.optString("menu_desc");
			if (desc.equals("null") || desc.length()==0) {
				TextView neg=(TextView)ll.findViewById(R.id.menu_desc);
				neg.setVisibility(View.GONE); 
			}
			else {
				aq.id(R.id.menu_desc).text(desc);
			}
			// The rating is printed with two decimals and the count in brackets, for example 4.5
			// and 12 give 4.50 (12).
			aq.id(R.id.tv_rating_value).text(String.format("%.2f",jo.optDouble("rating_value"))+" ("+jo.optString("total_rating")+")");
			double rating=jo.optDouble("rating_value");
			RatingBar ratingBar=(RatingBar)ll.findViewById(R.id.ratingBar1);
			ratingBar.setRating((float)rating);
			if (!bdetail || jo.optString("subcategory").equals("MENU") || jo.optString("subcategory").equals("MENUSUB")) {
				ratingBar.setVisibility(View.GONE);
				((TextView)ll.findViewById(R.id.tv_rating_value)).setVisibility(View.GONE);
			}
			 
			String url_link=jo.optString("url_link2");			
			if (url_link.length()==0 || url_link.equals("null")) url_link="https://foursquare.com/img/categories/building/default_88.png";
			if (jo.optString("subcategory").equals("MENUITEM")) {
				aq.id(R.id.tv_menu_category).text(jo.optString("menu_category"));
				if (jo.optString("sub_category").length()>0) aq.id(R.id.tv_sub_category).text(jo.optString("sub_category"));  
				else ll.findViewById(R.id.tv_sub_category).setVisibility(View.GONE);
		        if (no_decimal_pre) {
		        	// Without decimals the price is rounded and grouped, so 12500.4 shows as
		        	// 12,500. Otherwise %.2f gives 12500.40 with no grouping; currency goes in
		        	// front in both cases.
		        	aq.id(R.id.tv_unit_price).text(currency+" "+String.format("%,d",Math.round(Double.valueOf(jo.optString("price_unit")))));
		        }
		        else 
		        aq.id(R.id.tv_unit_price).text(currency+" "+String.format("%.2f",Double.valueOf(jo.optString("price_unit"))));
		        // A server null display name clears the creator label instead of printing Created
		        // by:null.
		        if (jo.optString("displayname").equals("null")) {
		        	aq.id(R.id.tv_createby).text("");
		        }
		        else aq.id(R.id.tv_createby).text("Created by:"+jo.optString("displayname"));
		        // The long-click hint shows only on items that belong to the current user.
		        if (userid.equals(jo.optString("userid")))
		        aq.id(R.id.tv_info).text("Long click to edit");  				
				 
			}
			aq.id(R.id.mosque_image).progress(null).image(url_link,true, true,200,0,null,0, 1);
			LinearLayout mycaf=(LinearLayout)ll.findViewById(R.id.layoutday);
	        mycaf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	        
			
		}
			
		 /**
		  * Long toast centered on screen, with its default offsets halved.
		  */
		 private void showMsg(String msg) {
		  	 Toast toast;
		  	 toast=Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG);
		  	 toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		  	 toast.show();
		 }
	
		/**
		 * Footer loading view appended at the end of rl; in mode 2, later pages are inserted above
		 * it. If adding it throws IndexOutOfBoundsException, the list is rebuilt with Clear.
		 */
		View InsertBottomLayer() {
			View childView;
			LayoutInflater mInflater;
			mInflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			childView=mInflater.inflate(R.layout.loading, null);
			LinearLayout mycaf=(LinearLayout)childView.findViewById(R.id.layoutday);
		    mycaf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			try {
				rl.addView(childView);
			}
			catch(IndexOutOfBoundsException e) {
				Clear();
			}
		    return childView;
		}
		
		/**
		 * Builds a UUID whose high 64 bits come from the ANDROID_ID hash and whose low 64 bits
		 * combine the device-id hash shifted left 32 with the SIM-serial hash. From API 23 on,
		 * fixed strings replace the telephony values, so only ANDROID_ID varies.
		 */
		public static String getUniqueID(Context context) {
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    
	        String tmDevice="",tmSerial="";
	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	        	 tmDevice = "00000";
	        	 tmSerial = "XXXXX";					 
			}
			else {								 
			     // Concatenating with an empty string turns a null result into the text null, so
			     // hashCode below never meets a null.
			     tmDevice = "" + tm.getDeviceId();
			     tmSerial = "" + tm.getSimSerialNumber();
			}
	        
	        
	        String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

	        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	        String deviceId = deviceUuid.toString();
	        
	        return deviceId;
	    }
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Reports an emulator by product name only: sdk exactly, or any name containing _sdk or sdk_,
	 * for example sdk_gphone_x86. A null product gives false.
	 */
	public static boolean isAndroidEmulator() {
	      String model = Build.MODEL;
	      Log.d("WS", "model="+model);
	      String product = Build.PRODUCT;
	      Log.d("WS", "product="+product);
	      boolean isEmulator = false;
	      if (product != null) {
	         isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
	      }
	      Log.d("WS", "isEmulator="+isEmulator);
	      return isEmulator;
	   }
	/**
	 * Fetches one page of directory rows in the background and draws them on the UI thread; each
	 * run starts from one of the click, scroll or load paths, which set bloading first.
	 */
	public class getMenuItems extends AsyncTask<Context, Void, JSONArray> {
		getMenuItems() {			
		}
		@Override
		protected JSONArray doInBackground(Context...contexts) {
			String nearby;			
			// Identifiers go through Uri.encode. Mode 1 sends fidno instead of idno as the id, so
			// the server is given the first row of the current page.
			nearby=nearby_svr+"cafe/get_directory_items.php?userid="+Uri.encode(userid)+"&moduleid="+moduleid+"&venueid="+Uri.encode(venueid)+"&subcategory="+Uri.encode(subcategory)+"&distance="+String.valueOf(distance)+"&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng)+"&menu_cat="+Uri.encode(menu_catid)+"&menucat="+Uri.encode(menucat)+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno)+"&novenue="+String.valueOf(novenue);
			if (mode==1) nearby=nearby_svr+"cafe/get_directory_items.php?userid="+Uri.encode(userid)+"&moduleid="+moduleid+"&venueid="+Uri.encode(venueid)+"&subcategory="+Uri.encode(subcategory)+"&distance="+String.valueOf(distance)+"&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng)+"&menu_cat="+Uri.encode(menu_catid)+"&menucat="+Uri.encode(menucat)+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(fidno)+"&novenue="+String.valueOf(novenue);
			// Check-in mode adds checkin=1 to the plain listing URL.
			if (checkin) {
				nearby+="&checkin=1";
			}
			// A pending search replaces the whole URL, so the checkin flag is not part of a search
			// request. The search text is form-encoded in UTF-8, where a space becomes +.
			if (search_param.length()>0) {
				String query="";
				 try {
					query=URLEncoder.encode(search_param, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					
				}
				nearby=nearby_svr+"cafe/get_directory_items.php?userid="+Uri.encode(userid)+"&moduleid="+moduleid+"&venueid="+Uri.encode(venueid)+"&subcategory="+Uri.encode(subcategory)+"&distance="+String.valueOf(distance)+"&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng)+"&menu_cat="+Uri.encode(menu_catid)+"&menucat="+Uri.encode(menucat)+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(idno)+"&novenue="+String.valueOf(novenue)+"&search=1&param="+query;
				search_param="";
			}
			Log.d("WS",nearby);
			// The request goes out as a POST with an empty body; every parameter is in the query
			// string.
			return get_post_method(nearby,"");			
			
		}

		/**
		 * Returns the parsed JSON array, or null on a malformed URL, an I/O error, a non-200
		 * status or a body that is not a JSON array. Redirects are not followed, so a 3xx response
		 * also gives null.
		 */
		protected JSONArray get_post_method(String url,String jsonIn) {
			HttpURLConnection conn = null;
			StringBuilder sb = null;
			JSONArray json=null;
			try {
					byte[] postData = jsonIn.getBytes();
					int postDataLength = postData.length;
					URL obj = new URL(url);
					conn = (HttpURLConnection) obj.openConnection();
					conn.setDoOutput(true);
					conn.setInstanceFollowRedirects(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("charset", "utf-8");
					conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
					conn.setUseCaches(false);
					
					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					wr.write(postData);
					    
					// getResponseCode sends the request and waits for the status; the writer is
					// only flushed and closed afterwards.
					int responseCode = conn.getResponseCode();
					Log.i("POST","HTTP"+" Response is : "+conn.getResponseMessage()+": "+responseCode);
					wr.flush();
					wr.close();
					 
					 
					 
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// Success.
						sb = new StringBuilder();
						// The body is read as UTF-8 and its lines are joined with newlines before
						// parsing.
						BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));
						String line;
						while ((line = br.readLine()) != null) {
							sb.append(line + "\n");
							Log.d("WS",line);
						}
						br.close();
						try {
							Log.d("WS","f="+sb.toString());
							json=new JSONArray(sb.toString());
							
						} 
						catch (JSONException e) {
							Log.e("log_tag", "Error parsing data " + e.toString());
						}
						System.out.println(""+sb.toString());
					} 
					else {
						System.out.println(conn.getResponseMessage());
					}

			} 
			catch (MalformedURLException e) {
				e.printStackTrace();
			} 
			catch (IOException e) {
				e.printStackTrace();
			} 
			finally {
				if (conn != null) {
					conn.disconnect();
				}
			}	
			return json;
		}

		@Override
		protected void onPostExecute(final JSONArray json) {
			// When the fragment is no longer attached, only the busy flag is cleared, so a later
			// view can load again.
			if (getActivity()==null) {
				bloading=false;
				return;
			}
			if (json!=null) {
				for (int i = 0; i < json.length(); i++) {
					try {						
						// getString throws when subcategory is missing, which skips the whole row,
						// drawing included. For matching rows with ids 41 to 45 on a mode 0 page,
						// idno ends as 45 and fidno as 41.
						if (json.getJSONObject(i).getString("subcategory").equals("MENU") || json.getJSONObject(i).getString("subcategory").equals("MENUITEM") || json.getJSONObject(i).getString("subcategory").equals("VENUEITEM")) {
							idno=json.getJSONObject(i).getInt("id");
			    			if ((mode==0) && (i==0)) fidno=idno;
			    			if ((mode==1) && (i==0)) fidno=idno;			    			
						}						
						InsertNewsLayer(json,i,json.length());	
					}
					catch(JSONException e) {						
					}
				}					
			}
			// The footer is made once after each Clear and then hidden with the title view until
			// the next load shows one of them.
			bloading=false;
			if (BottomView==null) BottomView=InsertBottomLayer();
			TitleView.setVisibility(View.GONE);
			BottomView.setVisibility(View.GONE);					    		
		}

	}

	/**
	 * Runs on the thread that created the fragment. Any exception while handling a message is
	 * logged with its code and not passed on.
	 */
	class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 100: {
					Bundle data = msg.getData();
					// The bundle flags are checked in this order: event, menu, venue. Only the
					// first one set is returned, and a message with none of them changes nothing.
					if (data.getBoolean("event", false)) {
						Intent intent=getActivity().getIntent();
					    intent.putExtra("event_name",data.getString("event_name"));
					    intent.putExtra("venueid",data.getString("venueid"));
					    intent.putExtra("eventid",data.getString("eventid"));
					    getActivity().setResult(getActivity().RESULT_OK,intent);
	     		     	getActivity().finish();	
					}
					else
					if (data.getBoolean("menu", false)) {
						Intent intent=getActivity().getIntent();
					    intent.putExtra("name",data.getString("menu_name"));
					    intent.putExtra("venueid",data.getString("venueid"));
					    intent.putExtra("menuid",data.getString("menuid"));
					    getActivity().setResult(getActivity().RESULT_OK,intent);
	     		     	getActivity().finish();	
					}
					else
					if (data.getBoolean("venue", false)) {
						Intent intent=getActivity().getIntent();
	 					intent.putExtra("name",data.getString("name"));
	 					intent.putExtra("venueid",data.getString("venueid"));
	 					getActivity().setResult(getActivity().RESULT_OK,intent);
	  				    getActivity().finish();
					}
					break;
				}
				case 101: {
					View ll = (View) msg.obj;					
					if (ll != null) {
						JSONObject jo = (JSONObject) ll.getTag();						
						FillParam(ll,jo,true);
					}
					break;
				}
				}
			} catch (Exception e) {
				Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
			}
		}
	}
	
	/**
	 * Yes shows the ly bar and keeps the table id for the next dialog. It turns the picker value
	 * into a double and the take-away box into 1 or 0, then starts addMenuItem with the item from
	 * the dialog's tag.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	        	ly.setVisibility(View.VISIBLE);
	            EditText et_table=(EditText)Quatity.findViewById(R.id.id_tableid);
				tableid=et_table.getText().toString();				
	        	NumberPicker np = (NumberPicker)Quatity.findViewById(R.id.numberPicker1);	        	
	        	String quantity=String.valueOf(np.getValue());
	        	JSONObject jo=(JSONObject)Quatity.getTag();
	        	if (((CheckBox)Quatity.findViewById(R.id.take_away)).isChecked()) take_away="1";
	        	else take_away="0";
	        	TextView notes=(TextView)Quatity.findViewById(R.id.id_notesid);
	        	if (android.os.Build.VERSION.SDK_INT >= 11) 
	        		new addMenuItem(jo,Double.valueOf(quantity),notes.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,getActivity());
	   			else new addMenuItem(jo,Double.valueOf(quantity),notes.getText().toString()).execute(getActivity());
	        	break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	
	/**
	 * Adds one order line for a menu item; the constructor captures the item JSON, the quantity
	 * and the notes from the dialog.
	 */
	public class addMenuItem extends AsyncTask<Context, Void, JSONArray> {
		JSONObject json;		
		String notes;
		double quantity;
		addMenuItem(JSONObject jo,double qte,String anotes) {
			json=jo;
			notes=anotes;
			quantity=qte;
		}
		@Override
		protected JSONArray doInBackground(Context... contexts) {
			try {
				String query="";
				try {
					query=URLEncoder.encode(notes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					
				}
				// Notes and the table id are URL-encoded in UTF-8; the user ids, venue, order and
				// menu id are put in as they are.
				String url=nearby_svr+"bravivex/addmenu_items.php?cuserid="+cuserid+"&userid="+userid+"&venueid="+venueid+"&orderid="+orderid+"&menuid="+json.optString("menuid")+"&quantity="+String.valueOf(quantity)+"&tableid="+URLEncoder.encode(tableid,"UTF-8")+"&take_away="+take_away+"&notes="+query;
				Log.d("WS", url);
				Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
				
			} catch (UnsupportedEncodingException e1) {
				
			}
			
			return null;
		}

		/**
		 * Needs a non-empty array and a host handler. It takes the server's table id from the
		 * first object, hides the ly bar and posts code 300 to the host.
		 */
		@Override
		protected void onPostExecute(final JSONArray json) {
			if (json!=null && mHandler!=null) { 
				if (json.length()>0) {
					JSONObject jo;
					try {
						jo = json.getJSONObject(0);
						tableid=jo.getString("tableid");
						ly.setVisibility(View.GONE);
						Message msg=new Message();
						msg.what=300;
						mHandler.sendMessage(msg);		
						 
					}
					catch(JSONException e) {				
						
					}		
				}
			}
		}
	}
	
	
	/**
	 * Results are passed to the menu item fragment df when one is set; otherwise they are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (df!=null) {
			df.onActivityResult(requestCode, resultCode, data);
		}
	}	
	
	
}
