/*
 * Shows one venue order as a scrolling screen and sends the user's order actions to the server.
 * Each action is a numeric command. getUrl builds the endpoint and query for the command,
 * InsertItems draws each row of the JSON reply, and onPostAction runs follow-up requests and
 * screen switches. Rows carry their own "cmd" value: 1 fills the venue header, 2 updates order
 * state and totals, and 3 adds or refreshes an ordered item. Fields such as orderid, tableid,
 * currency, lock_change and no_decimal_pre are shared state. Replies overwrite them, and later
 * requests and row renderings read them, so what happens depends on which reply arrived last.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends genericScroller, which supplies rootView, TitleView, rl, context, do_server_action and
 * the other inherited members used below; this class only fills in the per-command hooks.
 */
public class OrderProfile extends  genericScroller {
	/**
	 * The quantity dialog view opened most recently; its tag is the menu card that was clicked.
	 * dialogClickListener reads both back, so opening another dialog replaces them.
	 */
	private View Quantity;
	public ActionBar actionBar;
    private String notes;
    private String TAG = "SOFTNETAPPS"; 
    public String country_code = "";
    /**
     * The rating dialog view opened most recently; its tag is the order row being rated, which
     * dialogClickListener2 reads back.
     */
    private View Rating=null;
    /**
     * The row array from the last command 56 reply, kept so onPostAction can see whether it was
     * null or empty.
     */
    private JSONArray json=null; 
   
    private LinearLayout ll_linear=null;
    public String site = "";
    public String profile_id = "";
    private String oldid="";
    private String take_away="";
    public String venueid = "";
    /**
     * Starts as "DRAFT" and is reset to "DRAFT" whenever the server reports a draft order or after
     * cancel or place-order completes.
     */
    public String orderid = "DRAFT";
    public String tableid = "";
    public String currency = "";
    private String menuid = "";
    private double quantity = 0;
    public boolean no_decimal_pre = false;
    /**
     * This flag and the others down to total_menu are overwritten from "cmd" 2 rows, which send
     * each flag as the text "1" for true. Click handlers read them to decide whether editing is
     * allowed.
     */
    public boolean lock_change = false; 
    public boolean order_flow_ready=false; 
    public String order_status="ORDERED"; 
    public boolean badmin=false;
    public double service_charge_rate=0.0;
    public double govt_tax_rate=0.0; 
    public boolean edit_disabled=false; 
    public int total_menu=0; 
    public boolean view_only=false; 
    public boolean Confirm=false; 
    /**
     * False until the menu button first triggers command 74. After that the menu page is only
     * shown or hidden, without fetching again.
     */
    private boolean menu_first_time=false;
    /**
     * Cell size in pixels for the menu grid. Two-column cells are 3*viewWidth wide, so the default
     * 100 gives 300 by 100 pixel cells.
     */
    public  int   viewWidth = 100;
    /**
     * When true, command 74 lays out one menu card per row; when false, cards are paired two per
     * row.
     */
    private boolean chk_listing =true;    
    /**
     * Index of the last menu entry already drawn by command 74. It stops the second entry of a
     * pair from being drawn a second time on its own.
     */
    private int     lastindex=-1;
    private LinearLayout vrl;
    private MyScrollView verticalScrollView;
    
    /**
     * Binds the header buttons, finds the menu container, and sets command 72 as init_cmd. Command
     * 72 is the order load whose rows InsertItems draws.
     */
    public OrderProfile(Context c, View view, String auserid, String innearby_svr )
    {
    	super(c, view, (MyScrollView) view.findViewById(R.id.fragment_scroll_id), 
    			(LinearLayout) view.findViewById(R.id.big_frame), auserid,  innearby_svr ) ;
    	
    	// Both start hidden. row_0 becomes visible once a venue header row ("cmd" 1 of command 72)
    	// is drawn, and menu_page once command 74 completes.
    	rootView.findViewById(R.id.menu_page).setVisibility(View.GONE);
    	rootView.findViewById(R.id.row_0).setVisibility(View.GONE);
    
    	rootView.findViewById(R.id.hide_button).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View v) 
            {
            	rootView.findViewById(R.id.menu_page).setVisibility(View.GONE);
            	rootView.findViewById(R.id.title_first_page).setVisibility(View.VISIBLE);
            }
        });
      
    	rootView.findViewById(R.id.menu_id).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View v) 
            {
            	 // On the first tap, the menu page appears only after command 74 finishes, in
            	 // onPostAction. Later taps show it at once from the cards already built.
            	 if ( menu_first_time == false){
            		 menu_first_time = true;
            		 TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            		 do_server_action(74, null, null);
            	} else {
            		rootView.findViewById(R.id.title_first_page).setVisibility(View.GONE);
            		rootView.findViewById(R.id.menu_page).setVisibility(View.VISIBLE);
            	}
            }
        });
      
    	rootView.findViewById(R.id.cancel_id).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View v) 
            {
        	  // The button view is passed with the command. When command 78 completes,
        	  // onPostAction clears the list and reloads the order as a draft.
        	  do_server_action(78, null, v);
            }
        });
    	
    	rootView.findViewById(R.id.place_order_id).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View v) 
            {
        	  do_server_action(79, null, v);
            }
        });
    	
    	rootView.findViewById(R.id.new_menu_id).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View view) 
            {
            	send_message(600, null, null );
            }
        });
    	
    	rootView.findViewById(R.id.setting_id).setOnClickListener(new View.OnClickListener()
    	{
            @Override           
            public void onClick(View view) 
            {
            	send_message(610, null, null );
            }
        });
    	
    	 // vrl receives the menu grid rows built for command 74; the order rows go into the
    	 // inherited rl instead.
    	 vrl = (LinearLayout)rootView.findViewById(R.id.shapeLayout);
      	 verticalScrollView = (MyScrollView) rootView.findViewById(R.id.verticalScrollView1);
      	 TextView temp_view = (TextView) rootView.findViewById(R.id.id_nearby_tv);
      	 bot_scroll = false; 
  		 top_scroll = false; 
  		 // 72 is the first command the base class runs. firstload_cond below delays it until a
  		 // location fix exists, because getUrl case 72 reads mCurrentLocation.
  		 init_cmd = 72; 
 
    } 
       
 	@Override
	protected boolean firstload_cond() {
		boolean bb;
		bb = ((bfirst_loaded == false) && (bloading == false)&& (mCurrentLocation !=null));
		return bb;
	} 

	/**
	 * Converts each margin from dp to pixels using the device display metrics, then truncates to
	 * int; at density 2.0, 8 dp becomes 16 px. Views whose layout params are not
	 * MarginLayoutParams are left unchanged.
	 */
	public void setMargins (View v, int l, int t, int r, int b) {
	    Resources resources = context.getResources();
	    float sl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                                 l, resources.getDisplayMetrics());
	    float st = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            					 t, resources.getDisplayMetrics());
	    float sr = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	            					 r, resources.getDisplayMetrics());
	    float sb = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	             					 b, resources.getDisplayMetrics());
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        // The int cast truncates rather than rounds, so 1.5 density with 5 dp gives 7.5 and
	        // sets 7 px.
	        p.setMargins((int)sl, (int)st, (int)sr, (int)sb);
	        v.requestLayout();
	    }
	}
	
	@Override
	protected void doObservableDisplay(float h, float total_y, int l, int t,
	    int oldl, int oldt) {
		
	}
	
	/**
	 * Sends the current service charge rate, tax rate, currency and decimal flag to the server as
	 * command 77. The reply rows are drawn by InsertItems case 77.
	 */
	public void update_setting() {
		do_server_action(77, null, null);
	}
	
	/**
	 * Stores the item details in fields because getUrl builds command 73 from them afterwards. A
	 * null obj asks for a new order line; a row view asks to update that row's line using its
	 * tagged id.
	 */
	public void addMenuItem( double quantity, String menuid, String take_away, String notes, View obj ) {
		this.menuid = menuid;
		this.take_away = take_away; 
		this.quantity = quantity; 
		this.notes = notes;
		do_server_action(73, obj, null);
	}
	
	@Override
	protected String getUrl(int cmd, View obj) {
		String strUrl = null;
		switch (cmd) {
		// Rating submit: obj is an order row whose tagged JSON already holds "set_rating", put
		// there by dialogClickListener2.
		case 10:
			JSONObject jo;
			jo = (JSONObject) obj.getTag();
			if (jo != null) {
				strUrl = nearby_svr + "cafe/" + "sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&menuid=" + jo.optString("menuid")
						+ "&set_rating=" + jo.optString("set_rating");
			} else {
				Log.d("SC", "jsonObj=null");
				return null;
			}

			break;
		case 36:
		case 37: 
			jo = (JSONObject) obj.getTag();
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd) + "&userid="
					+ userid + "&venueid=" + jo.optString("venueid");  
			// A missing "venue_contact" still sends an empty info parameter, so the server always
			// receives the key.
			if ( jo.has("venue_contact")== true )
				querystr = querystr + "&info=" + jo.optString("venue_contact");
			else 
				querystr = querystr + "&info=";
			querystr = querystr + "&administered=" + jo.optString("administered");
			break;
		// Order load: sends the current mode, the paging id_2 and the device coordinates, and
		// records 72 as list_type.
		case 72:
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			querystr = "function_id=" + String.valueOf(72) 
				+"&userid=" + userid + "&profile_id=" + profile_id 
				+ "&venueid=" + venueid
				+ "&orderid=" + orderid 
				+ "&mode=" + String.valueOf(mode) 
				+ "&id=" + String.valueOf(id_2) 
				+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
				+ "&lng=" + String.valueOf(mCurrentLocation.getLongitude());
			list_type = cmd;
			break;
		case 73:
			try {
				
				// With no row view, oldid is empty and the menuid stored by addMenuItem is used.
				// With a row view, both come from the row's JSON, so the server updates that
				// existing line.
				if ( obj == null ) 
					oldid = "";
				else {
					jo = (JSONObject) obj.getTag();
					oldid = jo.optString("id");
					menuid = jo.optString("menuid");
				}
				strUrl = nearby_svr + site + "/" + "sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&profile_id=" + profile_id ;
				querystr = querystr + "&venueid=" + venueid + "&orderid=" + orderid + "&menuid=" + menuid
						+ "&quantity=" + String.valueOf(quantity); 
				// Only tableid and notes are URL-encoded because they hold user-typed text.
				// Quantity is sent as a double, so 3 goes out as "3.0".
				querystr = querystr + "&tableid=" + URLEncoder.encode(tableid, "UTF-8") + "&take_away=" + take_away + "&id=" + oldid;
				querystr = querystr + "&notes=" + URLEncoder.encode(notes, "UTF-8");		
				 
			} catch (UnsupportedEncodingException e) {
			}
			break;
		case 74:
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			// Menu load restarts paging from zero and sends the user id as profile_id, unlike the
			// other order commands.
			id_2 = 0;
			querystr = "function_id=" + String.valueOf(cmd) + "&userid="
					+ userid + "&profile_id=" + userid + "&mode="
					+ String.valueOf(mode) + "&id=" + String.valueOf(id_2)
					+ "&lat=" + String.valueOf(mCurrentLocation.getLatitude())
					+ "&lng="
					+ String.valueOf(mCurrentLocation.getLongitude());
			querystr = querystr + "&venueid=" + venueid;

			list_type = cmd;
			break;
		case 76:
			jo = (JSONObject) obj.getTag();
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd) + "&userid="
					+ userid + "&profile_id=" + profile_id + "&venueid=" + venueid 
					+ "&orderid=" + orderid + "&oid=" + jo.optString("id");
			break;
		case 77:
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd) + "&userid="
					+ userid + "&profile_id=" + profile_id + "&venueid=" + venueid 
					+ "&orderid=" + orderid;
			querystr = querystr + "&service_charge="+ String.valueOf(service_charge_rate) + "&govt_tax=" + String.valueOf(govt_tax_rate)
					 + "&currency=" + currency;
			// The decimal flag is sent only when set; when the flag is false the parameter is left
			// out entirely.
			if ( no_decimal_pre )
				querystr = querystr + "&no_decimal_pre=1";
			break;
		case 78:
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			try {
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&venueid=" + venueid + "&profile_id=" + profile_id 
						+ "&orderid=" + orderid  
						+ "&tableid=" + URLEncoder.encode(tableid, "UTF-8"); 
			} catch (UnsupportedEncodingException e) {
			}
			break;
		case 79:
			strUrl = nearby_svr + site + "/" + "sc_functions.php";
			try {
				// Place order always sends orderid=DRAFT, whatever the current orderid field
				// holds.
				querystr = "function_id=" + String.valueOf(cmd) + "&userid="
						+ userid + "&venueid=" + venueid  
						+ "&orderid=DRAFT"  
						+ "&tableid=" + URLEncoder.encode(tableid, "UTF-8");  
			} catch (UnsupportedEncodingException e) {
			}
	      break;
	  }
	  return strUrl;
   }
    
    @Override
    protected boolean onPreprocess(int cmd, View obj, JSONObject jsobj, boolean bret) {
     Log.d("SC", "onPreprocess cmd=" + String.valueOf(cmd));
     try 
     {
       if (jsobj.has("id")) 
       {
    	   id_2 = jsobj.getInt("id");
    	   if ( mode == 0 && bret == false)
    		   bret = true; 
    	   if ( mode == 1 && bret == false)
    		   bret = true;
    }
   } catch (org.json.JSONException e) {
   }
  Log.d("SC", "onPreprocess done cmd=" + String.valueOf(cmd));
  return bret;
}
    
    /**
     * Fills one menu card from jo and tags the card with it, so the click handler and
     * dialogClickListener can read the item back. The bdetail flag hides the rating widgets when
     * false.
     */
    void FillParam( final View ll, final JSONObject jo, boolean bdetail ) {
        ll.setTag(jo);
		
	    ll.setOnClickListener(new View.OnClickListener() {
	            @Override           
	            public void onClick(View v) {
	            	JSONObject jo = (JSONObject) v.getTag();
	            	// Because && binds tighter than ||, the last part is true only when the status
	            	// is neither "ORDERED" nor "DRAFT". Any other status therefore blocks
	            	// selection, as do the lock flags or an empty orderid.
	            	if ( edit_disabled || lock_change == true || orderid.length() == 0
	            			|| order_status.equals("ORDERED") == false && order_status.equals("DRAFT") == false ) {	            		
	            		showMsg("Can't select now!");
	            	} else {
		            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            	builder.setMessage("Quantity:");
		            	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	// Stored in the field so dialogClickListener can reach the picker, table
		            	// id, take-away box and notes when Yes is tapped.
		            	Quantity = inflater.inflate(R.layout.quantity, null);      
	        		    Quantity.setTag(v);
		            		  NumberPicker mPicker = (NumberPicker) Quantity.findViewById(R.id.numberPicker1);
		            	      mPicker.setMinValue(1);
		            	      mPicker.setMaxValue(30);
		            	      // The picker allows 1 to 30; a default quantity of 2.0 is cast to 2.
		            	      mPicker.setValue((int) jo.optDouble("def_quantity"));
		            	EditText myEditText = (EditText) Quantity.findViewById(R.id.id_tableid); 
		            	myEditText.setText(tableid);
		            	
		            	builder.setView(Quantity);
			   		    	   
		                builder.setMessage("Select this?").setPositiveButton("Yes", dialogClickListener)
		                    .setNegativeButton("No", dialogClickListener).show();
	            	}            
	            }    
        }
		);  
		
	    	
	  AQuery aq = new AQuery(ll);
		    aq.id(R.id.tv_file_desc).text(jo.optString("name"));
		  String tmp_str = jo.optString("menu_desc");  
		  // Android's org.json returns a JSON null as the text "null", so both that text and an
		  // empty string hide the description.
		  if ( tmp_str.equals("null") || tmp_str.length() <=0 )
			  ll.findViewById(R.id.menu_desc).setVisibility(View.GONE);
		  else 
		     aq.id(R.id.menu_desc).text(tmp_str);
	      aq.id(R.id.tv_rating_value).text(String.format("%.2f",jo.optDouble("rating_value")) + " (" + jo.optString("total_rating") +")");
	      
	      
          double myRating = jo.optDouble("rating_value");
	      RatingBar ratingBar1 = (RatingBar)ll.findViewById(R.id.ratingBar1);
	      ratingBar1.setRating((float) myRating);
	      
	      // Rating widgets are hidden for MENU and MENUSUB entries, which are category entries
	      // rather than orderable items.
	      if ( !bdetail ||  jo.optString("subcategory").equals("MENU") || jo.optString("subcategory").equals("MENUSUB") ) {
	    	  ratingBar1.setVisibility(View.GONE);
	    	  ((TextView) ll.findViewById(R.id.tv_rating_value)).setVisibility(View.GONE);
	      }
	      String venuepic_url = jo.optString("url_link2");
	      // The same null-or-empty test as above; either case falls back to a fixed default image
	      // URL.
	      if (( venuepic_url.length()==0) || (venuepic_url.equals("null")) ) {
	          venuepic_url = "https://foursquare.com/img/categories/building/default_88.png";
	      }
	      // Only MENUITEM entries show category, price and creator details. A card with no
	      // subcategory keeps its layout's default text for these fields.
	      if ( jo.optString("subcategory").equals("MENUITEM")) {
			  aq.id(R.id.tv_menu_category).text(jo.optString("menu_category"));
			  if ( jo.optString("sub_category").length()>0 )
			    aq.id(R.id.tv_sub_category).text(jo.optString("sub_category"));
			  else 
				ll.findViewById(R.id.tv_sub_category).setVisibility(View.GONE);
			  // With no_decimal_pre the price is rounded and grouped: 1234.5 becomes "1,235" in a
			  // locale that uses commas. Otherwise it keeps two decimals, "1234.50".
			  if ( no_decimal_pre )
				aq.id(R.id.tv_unit_price).text(currency + " " + String.format("%,d",Math.round(Double.valueOf(jo.optString("price_unit")))));
			  else 
				aq.id(R.id.tv_unit_price).text(currency + " " + String.format("%.2f",Double.valueOf(jo.optString("price_unit"))));
			  if ( jo.optString("displayname").equals("null"))
			     aq.id(R.id.tv_createby).text("");
			  else 
				 aq.id(R.id.tv_createby).text("Created by:" + jo.optString("displayname"));
			  // Only the item's own creator is told to long click; the long-click handler itself
			  // is attached in FillParams, on order rows.
			  if ( userid.equals(jo.optString("userid")))
				aq.id(R.id.tv_info).text("Long click to edit");
	      }
	      // AQuery loads the image with memory and file caching and a 200-pixel target width.
	      aq.id(R.id.mosque_image).progress(null).image(venuepic_url,true, true, 200, 0, null, 0, 1.0f);
	      LinearLayout layoutday = (LinearLayout)ll.findViewById(R.id.layoutday);
	      layoutday.setLayoutParams(new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	      
	}  
	/**
	 * Fills an order row from the JSON already in its tag and binds its buttons. Each button's tag
	 * is set to the row itself, so the handlers go from button to row to the row's JSON.
	 */
	public void FillParams(final View ll) {
		try {
			JSONObject jo = (JSONObject) ll.getTag(); 
			Button button1 = (Button) ll.findViewById(R.id.id_remove);
			Button button2 = (Button) ll.findViewById(R.id.id_rate);
			Button button3 = (Button) ll.findViewById(R.id.id_view);
			// The remove button is hidden in view-only mode but still gets its tag and handler
			// below.
			if ( view_only == true )
				 button1.setVisibility(View.GONE);
			button1.setTag(ll);
			button2.setTag(ll);
			button3.setTag(ll);
			
			// Returns true so the long press is consumed. Message 700 carries the row view and is
			// sent only when a handler exists and editing is allowed.
			ll.setOnLongClickListener(new View.OnLongClickListener() {
	            public boolean onLongClick(View arg0) {
	            	if ( mHandler != null && lock_change == false && edit_disabled == false) {
		            	send_message(700, arg0, null );
		            	edited = true; 
	            	}
	            	return true;
	            }
	        });
			
			// The enable call after the buttons are bound runs later, so its lock_change and
			// edit_disabled test decides the final state.
			if ( Confirm == true && badmin == false)
				button1.setEnabled(false);
		
			button2.setOnClickListener(new View.OnClickListener() {
		            @Override           
		            public void onClick(View v) {
		            	
		            	// The row's JSON also holds this user's own rating and comment, which
		            	// prefill the rating dialog.
		            	View view = (View) v.getTag();
		            	JSONObject jo = (JSONObject) view.getTag();
		            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            	builder.setMessage("Rating:");
		            	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            	Rating = inflater.inflate(R.layout.myrating, null);
		            	Rating.setTag(view);
		            	menuid = jo.optString("menuid");
		            	
		            	// The stored comment is Base64 text. It is decoded with OBase64 using flag
		            	// 0 and read as UTF-8; if that charset is unavailable, the dialog is not
		            	// shown.
		            	String comment_tmp = jo.optString("comment");
		            	String comment2 = "";
		            	try {
							byte[] decodedBytes = OBase64.decode(
									comment_tmp, 0);		
							comment2 = new String(decodedBytes, "UTF-8");

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							return;
						}
		            	 
		            	 RatingBar ratingBar1 = (RatingBar) Rating.findViewById(R.id.ratingBar1);
		            	 ratingBar1.setRating( (float) jo.optDouble("myrating"));
		            	 EditText myEditText = (EditText) Rating.findViewById(R.id.id_comment); 
		            	 myEditText.setText(comment2);
		            	
		            	builder.setView(Rating);
			   		    	   
		                builder.setMessage("Rate this?").setPositiveButton("Yes", dialogClickListener2)
		                    .setNegativeButton("No", dialogClickListener2).show();
			      }    
		       }  
				);			
			
			button3.setOnClickListener(new View.OnClickListener() {
		            @Override           
		            public void onClick(View v) {
		            	
		            	View view = (View) v.getTag();
		            	JSONObject jo = (JSONObject) view.getTag();
		            	Intent i = new Intent(context, MenuActivity.class);
						
						i.putExtra("userid", userid); 
						i.putExtra("menuid", jo.optString("menuid"));  
						context.startActivity(i);
			      }    
		    }  );	
				 
			// Editing is allowed only while the order is neither locked nor edit-disabled.
			if ( lock_change == false && edit_disabled == false ) 
			  button1.setEnabled(true);  
		    else 
			  button1.setEnabled(false);   
		     
			button1.setOnClickListener(new View.OnClickListener() {
		            @Override           
		            public void onClick(View v) {
		            	// Disabled at once so a second tap cannot send another delete. While a
		            	// request is already running, it shows "Wait..." instead and the button
		            	// stays disabled.
		            	v.setEnabled(false);
		            	View view = (View) v.getTag();
		            	JSONObject jo = (JSONObject) view.getTag();
		            	
		            	if ( bloading == false) 
		            		do_server_action(76, view, null);
		            	else 	
		            		showMsg("Wait...");
		            	 		
			        }    
		       }  );	    
		    
		    // Uses "url_link", while menu cards in FillParam use "url_link2", with the same
		    // default-image fallback.
		    String venuepic_url = jo.optString("url_link");
			 if (( venuepic_url.length()==0) || (venuepic_url.equals("null")) ) {
				 venuepic_url = "https://foursquare.com/img/categories/building/default_88.png";
		     }
			 AQuery aq = new AQuery(ll);
			 if ( jo.optString("notes").length()==0 ) {
				 TextView tv_tmp = (TextView) ll.findViewById(R.id.tv_notes);
				 if ( tv_tmp != null )
				   tv_tmp.setVisibility(View.GONE);
			 } else {
				 aq.id(R.id.tv_notes).text(jo.optString("notes"));
			 }
		     aq.id(R.id.tv_file_desc).text(jo.optString("name"));
		 	 aq.id(R.id.tv_def_quantity).text("Quantity:" + jo.optString("def_quantity")) ;
		 	 // The line total is def_quantity times price_unit. For quantity 3 and price 12.5, the
		 	 // total is 37.5, shown as "38" with no_decimal_pre (Math.round) or "37.50" without
		 	 // it.
		 	 if ( no_decimal_pre) {
				aq.id(R.id.tv_price_unit).text("Price: " + currency  + " " + String.format("%,d",Math.round(Double.valueOf(jo.optString("price_unit")))) );
		 	    aq.id(R.id.tv_unit_price).text(currency  + " " + String.format("%,d",Math.round(Double.valueOf(jo.optString("def_quantity"))*Double.valueOf(jo.optString("price_unit"))))) ;
		 	 } else {
			    aq.id(R.id.tv_price_unit).text("Price: " + currency  + " " + String.format("%.2f",Double.valueOf(jo.optString("price_unit"))) );
		 	    aq.id(R.id.tv_unit_price).text(currency  + " " + String.format("%.2f",Double.valueOf(Double.valueOf(jo.optString("def_quantity"))*Double.valueOf(jo.optString("price_unit"))))) ;
		 	 }	
		 	 
		 	aq.id(R.id.tv_rating_value).text(String.format("%.2f",jo.optDouble("rating")) + " (" + jo.optString("total_rating") +")");
		    
			double myRating = jo.optDouble("rating");
		    RatingBar ratingBar1 = (RatingBar)ll.findViewById(R.id.ratingBar1);
			ratingBar1.setRating((float) myRating);
			// Only the text "1" means take-away; any other value, including a missing key, shows
			// "Dine In".
			if ( jo.optString("take_away").equals("1") )
				aq.id(R.id.tv_take_away).text("Take Away");
			else 
				aq.id(R.id.tv_take_away).text("Dine In");
		    aq.id(R.id.menu_image).progress(null).image(venuepic_url,true, true, 200, 0, null, -1, Float.MAX_VALUE);
					
		} catch (java.lang.NullPointerException e) { 
			
		}
    } 
	
	/**
	 * Adds a row for two menu cards to vrl; getFirstView and getSecondView then put one card in
	 * each half.
	 */
	View InsertTwinLayer() {
		LayoutInflater inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewMainLayout = inflater.inflate(R.layout.horiz2_grid, null);
        vrl.addView(viewMainLayout);
        return viewMainLayout;   
  	}
	
	/**
	 * A two-column cell is 3*viewWidth wide with wrapped height, and a one-column cell is a
	 * viewWidth square; for viewWidth 100 that is 300 px wide or 100 by 100.
	 */
	View InsertOneLayer(boolean btwo_columns) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
        if ( btwo_columns == false)
           view = inflater.inflate(R.layout.menu_grid, null);
        else 
	       view = inflater.inflate(R.layout.menu_grid2, null);
	    
	    if ( btwo_columns ) {
	        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams( 3*viewWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
	    	view.setLayoutParams(params1);
	     } else {
	    	ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams( viewWidth, viewWidth);
	        view.setLayoutParams(params1);
	     }
	    vrl.addView(view);
	    return view; 
	}
	
	@Override
    protected View getFirstView(final View viewMainLayout) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewMainLayout1 = inflater.inflate(R.layout.menu_grid2, null);
        LinearLayout relative = (LinearLayout) viewMainLayout.findViewById(R.id.menu_arrange1);
        ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams( 3*viewWidth, viewWidth);
        viewMainLayout1.setLayoutParams(params1);
        relative.addView(viewMainLayout1);
		return viewMainLayout1;
    }	
	 
	 @Override
	 protected View getSecondView(final View viewMainLayout) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewMainLayout2 = inflater.inflate(R.layout.menu_grid2, null);
		LinearLayout relative = (LinearLayout) viewMainLayout.findViewById(R.id.menu_arrange2);
		ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(3*viewWidth, viewWidth);
		viewMainLayout2.setLayoutParams(params1);
		relative.addView(viewMainLayout2);
		return viewMainLayout2;
     }
	 
	 @Override
	  protected void InsertItems( int cmd, final View obj, final JSONArray json, final int index ) {
		 JSONObject  jo;
		 Log.d(TAG, "insertITem cmd=" + String.valueOf(cmd) + " index=" + String.valueOf(index)); 
		 switch (cmd) {
		 
		 // obj is the rated order row. Its tagged JSON is updated in place with the server's new
		 // rating totals before the row is redrawn, so later dialogs see the new values.
		 case 10: 
		    AQuery aq = new AQuery(obj);
			jo = (JSONObject) obj.getTag();
			try {
				 jo.put("myrating", json.getJSONObject(index).getDouble("myrating"));
				 jo.put("rating", json.getJSONObject(index).getDouble("rating")); 
				 jo.put("total_rating", json.getJSONObject(index).getInt("total_rating"));
			     aq.id(R.id.tv_rating_value).text(String.format("%.2f",jo.optDouble("rating")) + " (" + jo.optString("total_rating") +")");
		    
			     double myRating = jo.optDouble("rating");
			     RatingBar ratingBar1 = (RatingBar)obj.findViewById(R.id.ratingBar1);
			     ratingBar1.setRating((float) myRating);
			 	 
			 } catch (org.json.JSONException e) { 
				
			 }
			
			break;
		 // Order load reply: one row per index, with "cmd" selecting header, state or item
		 // handling; a JSON error logs and skips just that row.
		 case 72:
				try { 
						jo = (JSONObject) json.getJSONObject(index);
						int actcmd = jo.optInt("cmd");
						switch (actcmd) {
						case 1:
							AQuery venue_aq = new AQuery(rootView);
							venue_aq.id(R.id.tv_file_desc).text(jo.optString("name"));
							
							// Location and Distance;
						    String location = jo.optString("locality");
						    String location1;
						    if ( (location.length()>0) && (jo.optString("city").length()>0)) 
						      location1 = location + ", " + jo.optString("city");
						    else 
						      location1 = jo.optString("city");
						    if ( location1.length()>0 ) {
						    	venue_aq.id(R.id.tv_location).text(location1);
						    	TextView tv_location = (TextView) rootView.findViewById(R.id.tv_location);
							    tv_location.setVisibility(View.VISIBLE);
						    } else {
						    	TextView tv_location = (TextView) rootView.findViewById(R.id.tv_location);
							    tv_location.setVisibility(View.GONE);
						    }
							
						    // description
						    if (jo.optString("venue_desc").length() == 0 ) {
						    	TextView tv_desc = (TextView) rootView.findViewById(R.id.tv_desc);
							    tv_desc.setVisibility(View.GONE);
						    } else {
							    venue_aq.id(R.id.tv_desc).text(jo.optString("venue_desc"));
							    TextView tv_desc = (TextView) rootView.findViewById(R.id.tv_desc);
							    tv_desc.setVisibility(View.VISIBLE);
						    }
							
							// The server distance is multiplied by 1.609344 and shown with two
							// decimals and "km"; for example 2.5 becomes "4.02 km".
							String distance = String.format("%.2f km",  Float.valueOf(jo.optString("distance"))*1.609344);
							venue_aq.id(R.id.tv_distance).text(distance);
							
							// Venue logo 
							String venuepic_url = jo.optString("url_link");
							venue_aq.id(R.id.mosque_image).image(venuepic_url,true, true, 200, 0, null, 0, 1.0f);
							rootView.findViewById(R.id.row_0).setVisibility(View.VISIBLE);
							break;
						// Refreshes the order state flags, the place-order button label and every
						// total. Amounts use the currency and decimal flag from this same row,
						// because both are read before the totals are formatted.
						case 2:
							TextView juz_text1=(TextView) rootView.findViewById(R.id.table_id);
							
							tableid =json.getJSONObject(index).getString("tableid");
							juz_text1.setText(tableid);
							lock_change = json.getJSONObject(index).getString("lock_change").equals("1");
							order_flow_ready = json.getJSONObject(index).getString("order_flow_ready").equals("1");
							total_menu = json.getJSONObject(index).getInt("total_menu");
							badmin = json.getJSONObject(index).getString("admin").equals("1");
							edit_disabled = json.getJSONObject(index).getString("edit_disabled").equals("1");
							order_status = json.getJSONObject(index).getString("order_status");
							// A draft resets orderid. The button reads "Place Order" only when
							// lock_charge_update is "1"; an ordered order with the same flag reads
							// "Confirm", and otherwise the label is left as it was.
							if ( order_status.equals("DRAFT") ) {
								orderid = "DRAFT";
								if ( json.getJSONObject(index).getString("lock_charge_update").equals("1") )
									((Button) rootView.findViewById(R.id.place_order_id)).setText("Place Order");
							}
							if ( order_status.equals("ORDERED") && json.getJSONObject(index).getString("lock_charge_update").equals("1") )
								((Button) rootView.findViewById(R.id.place_order_id)).setText("Confirm");
							((TextView) rootView.findViewById(R.id.order_status)).setText("TABLE ID:(" + json.getJSONObject(index).getString("order_status") + ")");
							currency = json.getJSONObject(index).getString("currency");
							no_decimal_pre = json.getJSONObject(index).getString("no_decimal_pre").equals("1");
							TextView tv_sub_total =(TextView) rootView.findViewById(R.id.sub_total);
							if ( no_decimal_pre)
							  tv_sub_total.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("sub_total"))));
							else 
							  tv_sub_total.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("sub_total")));
							TextView tv_service_charge =(TextView) rootView.findViewById(R.id.service_charge);
							if ( no_decimal_pre)
							  tv_service_charge.setText( String.format(currency + " %,d", Math.round(json.getJSONObject(index).getDouble("service_charge"))));
							else 
							  tv_service_charge.setText( String.format(currency + " %.2f", json.getJSONObject(index).getDouble("service_charge")));
							TextView tv_govt_tax =(TextView) rootView.findViewById(R.id.govt_tax);
							if ( no_decimal_pre)
							  tv_govt_tax.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("govt_tax"))));
							else 
							  tv_govt_tax.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("govt_tax")));
							TextView tv_total_rounding =(TextView) rootView.findViewById(R.id.rounding_value); 
							if ( no_decimal_pre)
							  tv_total_rounding.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("rounding_value"))));
							else 
							  tv_total_rounding.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("rounding_value")));
							TextView tv_total_price =(TextView) rootView.findViewById(R.id.total_price);
							if ( no_decimal_pre)
							   tv_total_price.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("total_amount"))));
							else 
							   tv_total_price.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("total_amount")));
							service_charge_rate = json.getJSONObject(index).getDouble("service_charge_rate"); 
							govt_tax_rate = json.getJSONObject(index).getDouble("govt_tax_rate");
							((TextView) rootView.findViewById(R.id.service_charge_desc)).setText(String.format("%.2f",service_charge_rate) + " % SERVICE CHARGE:");
							((TextView) rootView.findViewById(R.id.govt_tax_desc)).setText(String.format("%.2f",govt_tax_rate) + " % GOVT TAX:");
							break;
						
						// Each item row is appended to rl as a new order row.
						case 3:
							insertOrderItem(json, index);
							break; 
						}
						
			       } catch (org.json.JSONException e) { 
						Log.d(TAG, e.getMessage());
				}
			  	
				break;  
		 // The array is kept for onPostAction before the base class draws the rows.
		 case 56:  
			 this.json = json;
			 super.InsertItems( cmd,  obj, json, index );
			 break;
		 // Add or update reply. Rows with "cmd" 2 here refresh only the totals and rates,
		 // formatted with the currency and decimal flag from the last full state row, not the lock
		 // flags.
		 case 73:
				try { 
						jo = (JSONObject) json.getJSONObject(index);
						int actcmd = jo.optInt("cmd");
						switch (actcmd) {
						case 1:
							tableid = jo.optString("tableid");
							
							TextView juz_text1=(TextView) rootView.findViewById(R.id.table_id);
							juz_text1.setText(tableid);
							break;
						
						case 2:
							TextView tv_sub_total =(TextView) rootView.findViewById(R.id.sub_total);
							if ( no_decimal_pre)
							  tv_sub_total.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("sub_total"))));
							else 
							  tv_sub_total.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("sub_total")));
							TextView tv_service_charge =(TextView) rootView.findViewById(R.id.service_charge);
							if ( no_decimal_pre)
							  tv_service_charge.setText( String.format(currency + " %,d", Math.round(json.getJSONObject(index).getDouble("service_charge"))));
							else 
							  tv_service_charge.setText( String.format(currency + " %.2f", json.getJSONObject(index).getDouble("service_charge")));
							TextView tv_govt_tax =(TextView) rootView.findViewById(R.id.govt_tax);
							if ( no_decimal_pre)
							  tv_govt_tax.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("govt_tax"))));
							else 
							  tv_govt_tax.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("govt_tax")));
							TextView tv_total_rounding =(TextView) rootView.findViewById(R.id.rounding_value); 
							if ( no_decimal_pre)
							  tv_total_rounding.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("rounding_value"))));
							else 
							  tv_total_rounding.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("rounding_value")));
							TextView tv_total_price =(TextView) rootView.findViewById(R.id.total_price);
							if ( no_decimal_pre)
							   tv_total_price.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("total_amount"))));
							else 
							   tv_total_price.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("total_amount")));
							service_charge_rate = json.getJSONObject(index).getDouble("service_charge_rate"); 
							govt_tax_rate = json.getJSONObject(index).getDouble("govt_tax_rate");
							((TextView) rootView.findViewById(R.id.service_charge_desc)).setText(String.format("%.2f",service_charge_rate) + " % SERVICE CHARGE:");
							((TextView) rootView.findViewById(R.id.govt_tax_desc)).setText(String.format("%.2f",govt_tax_rate) + " % GOVT TAX:");
							break;
						
						// When the request came from an existing row, that row's tag is replaced
						// and refilled; a new item from the quantity dialog has no row yet and is
						// appended.
						case 3:
							if ( obj != null ) {
								obj.setTag(json.getJSONObject(index));
								FillParams(obj);
							} else {
							  insertOrderItem(json, index);
							}
							break; 
						}
						
			       } catch (org.json.JSONException e) { 
						Log.d(TAG, e.getMessage());
				}
			  	
				break;  
		 
		 case 74:
		  try { 
			  
			 long count=json.length();
			 // Pairing applies only when chk_listing is false. With 5 entries, index 0 builds a
			 // twin of 0 and 1; index 1 is skipped because lastindex is already 1; index 2 pairs
			 // with 3; and index 4 has no partner, so it gets a single layer.
			 if (  (index % 2 == 0 && chk_listing==false )) {
				 int index2 = index+1; 
				 if ( index2 < count ) {
				   View tw = InsertTwinLayer(); 
				   FillParam(getFirstView(tw), json.getJSONObject(index), true  );  
				   FillParam(getSecondView(tw), json.getJSONObject(index2), true );
				   lastindex = index2;
				 } else {
					View ol = InsertOneLayer(chk_listing); 
					FillParam(ol, json.getJSONObject(index), true );
					lastindex = index;
				 }	 
			}  
			 else {
				 if ( lastindex != index ) {
				    View ol =InsertOneLayer(chk_listing);
				    FillParam(ol, json.getJSONObject(index), true );
				 }
				lastindex = index;
			}
			  
		  } 	catch (org.json.JSONException e) {
			  		  
		  } 
		  break;  
		 // Delete and settings replies carry a "cmd" 2 state row, handled the same way as in
		 // command 72, and then the view passed with the command is removed from rl.
		 case 76:
		 case 77:
			try {
				if ( json.getJSONObject(index).optInt("cmd") == 2 ) {
					TextView juz_text1=(TextView) rootView.findViewById(R.id.table_id);
					tableid =json.getJSONObject(index).getString("tableid");
					juz_text1.setText(tableid);
					lock_change = json.getJSONObject(index).getString("lock_change").equals("1");
					order_flow_ready = json.getJSONObject(index).getString("order_flow_ready").equals("1");
					total_menu = json.getJSONObject(index).getInt("total_menu");
					badmin = json.getJSONObject(index).getString("admin").equals("1");
					edit_disabled = json.getJSONObject(index).getString("edit_disabled").equals("1");
					order_status = json.getJSONObject(index).getString("order_status");
					if ( order_status.equals("DRAFT") ) {
						orderid = "DRAFT";
						if ( json.getJSONObject(index).getString("lock_charge_update").equals("1") )
							((Button) rootView.findViewById(R.id.place_order_id)).setText("Place Order");
					}
					if ( order_status.equals("ORDERED") && json.getJSONObject(index).getString("lock_charge_update").equals("1") )
						((Button) rootView.findViewById(R.id.place_order_id)).setText("Confirm");
					((TextView) rootView.findViewById(R.id.order_status)).setText("TABLE ID:(" + json.getJSONObject(index).getString("order_status") + ")");
					currency = json.getJSONObject(index).getString("currency");
					no_decimal_pre = json.getJSONObject(index).getString("no_decimal_pre").equals("1");
					TextView tv_sub_total =(TextView) rootView.findViewById(R.id.sub_total);
					if ( no_decimal_pre)
					  tv_sub_total.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("sub_total"))));
					else 
					  tv_sub_total.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("sub_total")));
					TextView tv_service_charge =(TextView) rootView.findViewById(R.id.service_charge);
					if ( no_decimal_pre)
					  tv_service_charge.setText( String.format(currency + " %,d", Math.round(json.getJSONObject(index).getDouble("service_charge"))));
					else 
					  tv_service_charge.setText( String.format(currency + " %.2f", json.getJSONObject(index).getDouble("service_charge")));
					TextView tv_govt_tax =(TextView) rootView.findViewById(R.id.govt_tax);
					if ( no_decimal_pre)
					  tv_govt_tax.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("govt_tax"))));
					else 
					  tv_govt_tax.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("govt_tax")));
					TextView tv_total_rounding =(TextView) rootView.findViewById(R.id.rounding_value); 
					if ( no_decimal_pre)
					  tv_total_rounding.setText(currency + " " + String.format("%,d", Math.round(json.getJSONObject(index).getDouble("rounding_value"))));
					else 
					  tv_total_rounding.setText(currency + " " + String.format("%.2f", json.getJSONObject(index).getDouble("rounding_value")));
					TextView tv_total_price =(TextView) rootView.findViewById(R.id.total_price);
					if ( no_decimal_pre)
					   tv_total_price.setText(currency + " " + String.format("%,d",Math.round(json.getJSONObject(index).getDouble("total_amount"))));
					else 
					   tv_total_price.setText(currency + " " + String.format("%.2f",json.getJSONObject(index).getDouble("total_amount")));
					service_charge_rate = json.getJSONObject(index).getDouble("service_charge_rate"); 
					govt_tax_rate = json.getJSONObject(index).getDouble("govt_tax_rate");
					((TextView) rootView.findViewById(R.id.service_charge_desc)).setText(String.format("%.2f",service_charge_rate) + " % SERVICE CHARGE:");
					((TextView) rootView.findViewById(R.id.govt_tax_desc)).setText(String.format("%.2f",govt_tax_rate) + " % GOVT TAX:");
					// For command 76, obj is the order row whose remove button was tapped, so the
					// deleted line leaves the list once the new totals are shown.
					rl.removeView(obj);
				}
			} catch (org.json.JSONException e) {
				
			}
			break;
		 default:
			 super.InsertItems( cmd,  obj, json, index );
		 }
	  
	}
	 
	@Override
	protected View InsertLayer(int actcmd, JSONObject jo) {
		LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View viewMainLayout = inflater.inflate(R.layout.bookmark_venue, null);
	    viewMainLayout.setTag(jo);
        return viewMainLayout;
	}
	
	/**
	 * Inflates an order_grid row, fills it from the JSON at index and appends it to rl. The row is
	 * appended even if reading that JSON fails, leaving it unfilled.
	 */
	void insertOrderItem( JSONArray json, int index  ) {
	   	LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewMainLayout = inflater.inflate(R.layout.order_grid, null);
    	try { 
    		viewMainLayout.setTag(json.getJSONObject(index));
    		FillParams(viewMainLayout);
	   } 	catch (org.json.JSONException e) {
			  
	   } 
       // Added after filling so the row appears with its contents already set.
       rl.addView(viewMainLayout);
	}
	
	@Override
	protected void onPostAction(int cmd, View obj, boolean connection_err) {
		switch (cmd) {
		case 56:
			Log.d("SS", "cmd=" + String.valueOf(cmd));
			// get_profile limits this to the first command 56 result. A null or empty array
			// switches to list type 57, highlights the timeline tab and requests command 57.
			if (get_profile == false) {
				get_profile = true;
				Log.d("SS", "1 cmd=" + String.valueOf(cmd));
				ll_linear = (LinearLayout) TitleView
						.findViewById(R.id.id_photo);
				if (json != null ) {
					Log.d("SS", "2. cmd=" + String.valueOf(cmd));
					if (json.length()==0 ) {
						list_type = 57;
						Log.d("SS", "3. cmd=" + String.valueOf(cmd));
						if (ll_linear != null)
							ll_linear.setBackgroundColor(context.getResources()
									.getColor(R.color.darkergreen));
						ll_linear = (LinearLayout) TitleView
								.findViewById(R.id.id_timeline);
						ll_linear.setBackgroundColor(context.getResources()
								.getColor(R.color.darkmidgreen));
						TitleView.findViewById(R.id.pbHeaderProgress)
								.setVisibility(View.VISIBLE);
						do_server_action(57, null, null);
					}
				} else {
					list_type = 57;
					Log.d("SS", "3. cmd=" + String.valueOf(cmd));
					if (ll_linear != null)
						ll_linear.setBackgroundColor(context.getResources()
								.getColor(R.color.darkergreen));
					ll_linear = (LinearLayout) TitleView
							.findViewById(R.id.id_timeline);
					ll_linear.setBackgroundColor(context.getResources()
							.getColor(R.color.darkmidgreen));
					TitleView.findViewById(R.id.pbHeaderProgress)
							.setVisibility(View.VISIBLE);
					do_server_action(57, null, null);
				}
			}
			break;
		// The menu page is shown only now, after the command 74 cards have been built.
		case 74:
			rootView.findViewById(R.id.title_first_page).setVisibility(View.GONE);
    		rootView.findViewById(R.id.menu_page).setVisibility(View.VISIBLE);
			break;
		// After cancel or place order, the list is cleared and the order is reloaded as a fresh
		// draft with command 72; command 79 below does the same.
		case 78:
			Clear();
			orderid = "DRAFT"; 
			do_server_action(72, null, null);
			break;  
		case 79:
			Clear();
			orderid = "DRAFT"; 
			do_server_action(72, null, null);
			break;  
		}
		// Runs for every command, including the ones not handled above.
		last_index = -1; 
		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		super.onPostAction(cmd, obj, connection_err); 
	}
	
	/**
	 * On Yes, reads the dialog's values and sends them as a new order line through addMenuItem
	 * with a null row. No is ignored. The table id typed here is saved to the tableid field, so
	 * later commands send it too.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	
            	EditText myEditText = (EditText) Quantity.findViewById(R.id.id_tableid); 
       		    tableid = myEditText.getText().toString();
            	String qty; 
            	NumberPicker np = (NumberPicker) Quantity.findViewById(R.id.numberPicker1);
                qty = String.valueOf(np.getValue());
            	View view;
            	view = (View) Quantity.getTag();
            	JSONObject jo = (JSONObject) view.getTag();
            	CheckBox cb = (CheckBox) Quantity.findViewById(R.id.take_away);
            	
            	// A ticked box sends "1", otherwise "0", matching the "1" test used when order
            	// rows are displayed.
            	if ( cb.isChecked() )
            		take_away = "1";
            	else
            		take_away = "0";
            	TextView tv_notes = (TextView) Quantity.findViewById(R.id.id_notesid); 
            	// The picker value, for example 3, becomes 3.0. The menu page is then closed and
            	// the spinner shown until the command 73 reply arrives.
            	addMenuItem( Double.valueOf(qty), jo.optString("menuid"), take_away, tv_notes.getText().toString(), null );
            	 rootView.findViewById(R.id.menu_page).setVisibility(View.GONE);
				 rootView.findViewById(R.id.title_first_page).setVisibility(View.VISIBLE); 
				 TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            	break;
            }	 
        }
    };

    /**
     * On Yes, stores the chosen stars in the row's JSON as "set_rating" and sends command 10 with
     * that row, which getUrl case 10 reads.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	View view;
            	view = (View) Rating.getTag();
            	JSONObject jo = (JSONObject) view.getTag();
            	RatingBar myRating	=(RatingBar) Rating.findViewById(R.id.ratingBar1);
            	double rate_value = myRating.getRating(); 
            	EditText myEditText = (EditText) Rating.findViewById(R.id.id_comment); 
            	try {
					jo.put("set_rating", rate_value);
					// A false return from do_server_action shows "process busy!"; otherwise
					// "Wait..." is shown until InsertItems case 10 redraws the row.
					if ( do_server_action(10, view, null) == false ) 
	        			showMsg("process busy!");
	        		else 
	        			showMsg("Wait...");
				} catch (JSONException e) {
					
				}
			    break;
            }
        }
    };
}
