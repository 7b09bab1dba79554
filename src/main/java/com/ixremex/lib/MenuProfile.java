/*
 * Shows one menu item's profile as a scrolling screen: a header view with the item's name,
 * description, price, rating and venue, followed by a list of either rating rows or post rows.
 * getUrl turns a command number into the server script URL and fills querystr, and replies come
 * back through InsertItems (header updates and row edits) or InsertLayer (one new row per item).
 * Command 48 fills the header once both menuid and a location are known, and the first
 * onPostAction after that switches the list to posts (50). The two header buttons switch between
 * ratings (49) and posts (50). The edit and rate dialogs store the target view in lview's tag so
 * that their Yes handlers can write into that view's JSONObject and send command 47 or 10.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller for a single menu item. It builds requests and fills views for the commands it
 * handles itself and hands the list commands 49 and 50 back to genericScroller.InsertItems.
 */
public class MenuProfile extends genericScroller {
	
	/**
	 * Must be set before anything loads: firstload_cond stays false while it is null, and it is
	 * sent as menuid in commands 48, 49 and 50.
	 */
	public String menuid=null;
	/**
	 * Sent as country_code, and only with command 48.
	 */
	public String countrycode="MY";
	/**
	 * The header tab button that is currently highlighted. Switching tabs resets the previous
	 * button to the transparent background before the new one is highlighted.
	 */
	private Button ll_but = null;
	/**
	 * Content view of the most recently opened edit or rating dialog. Its tag is the view whose
	 * tag holds the item's JSONObject. Opening a second dialog overwrites it, so the Yes button of
	 * an earlier dialog would read the later dialog's fields.
	 */
	private View lview = null;
	/**
	 * Set to 1, the like command, just before the like request is sent from a post row.
	 */
	private int command_id = 0;
	/**
	 * The builder, items and adapter back the "Settings" menu. The position of each entry in items
	 * decides which message code it sends.
	 */
	private AlertDialog.Builder builder;
	private String items[];
	private ArrayAdapter<String> adapter;

	/**
	 * The settings menu. It is built once in the constructor and shown again each time the
	 * header's three-dot image is tapped.
	 */
	public AlertDialog dialog1;
	/**
	 * Yes handler of the edit dialog. It copies the edited fields into *_temp keys of the item's
	 * JSONObject, so the shown values stay as they are until the server's reply reaches
	 * InsertItems case 47.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	View view = (View)lview.getTag();
	        	// The outer view is the header (EditMenuItem tags lview with TitleView), and the
	        	// header's tag is the item's JSONObject.
	        	JSONObject obj = (JSONObject)view.getTag();
	        	EditText et = (EditText)lview.findViewById(R.id.menu_name);
	        	// When the name is empty nothing is stored or sent, and the dialog simply closes.
	        	if(et.getText().toString().length()>0) {
	        		try{
	        			obj.put("menu_name_temp", et.getText().toString());
	        			obj.put("share", 1);
	        			et = (EditText)lview.findViewById(R.id.menu_desc_id);
	        			obj.put("menu_desc_temp", et.getText().toString());
	        			et = (EditText)lview.findViewById(R.id.sub_category);
	        			obj.put("sub_category_temp", et.getText().toString());
	        			et = (EditText)lview.findViewById(R.id.price_unit);
	        			// Text such as "abc" or an empty price makes Double.valueOf throw. The
	        			// catch below then shows "Invalid price" and sends nothing, but the name,
	        			// description and sub-category temps have already been written.
	        			obj.put("price_unit_temp", Double.valueOf(et.getText().toString()));
	        			
	        			// Any checked button other than food, including no selection at all,
	        			// stores DRINK.
	        			RadioGroup grp=(RadioGroup)lview.findViewById(R.id.myRadioGroup);
	        			if(grp.getCheckedRadioButtonId()==R.id.food_id)
	        				obj.put("menu_type_temp", "FOOD");
	        			else
	        				obj.put("menu_type_temp", "DRINK");
	        			
	        			// Sends command 47 with the header view, whose tag getUrl reads. A false
	        			// return is reported to the user as busy.
	        			if(!do_server_action(47, view, null)){
	        				showMsg("process busy!");				
	        			}
	        			else{
	        				showMsg("Wait...");
	        			}
	        		}
	        		catch(JSONException e){
	        		}
	        		catch(NumberFormatException e){
	        			showMsg("Invalid price");
	        		}
	        				
	        	}
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};

	/**
	 * Yes handler of the rating dialog. It stores the chosen stars as set_rating and sends command
	 * 10 for whichever view, the header or a post row, was stashed in lview's tag.
	 */
	DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked
	        	View view = (View)lview.getTag();
	        	JSONObject obj = (JSONObject)view.getTag();
	        	RatingBar rb=(RatingBar)lview.findViewById(R.id.ratingBar1);
	        	// The float star value is widened to a double. For example, 3.5 stars are stored
	        	// as 3.5, and getUrl later sends them through optString as "3.5".
	        	double rating=rb.getRating();
	        	try{
	        		obj.put("set_rating", rating);
	        		
	        		if(!do_server_action(10, view, null)){
	    				showMsg("process busy!");				
	    			}
	    			else{
	    				showMsg("Wait...");
	    			}
	        	}
	        	catch(JSONException e){
	        	}
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	/**
	 * The view passed in must contain fragment_scroll_id and big_frame, which the superclass
	 * receives as its scroller and container.
	 */
	public MenuProfile(final Context acontext,View view,String auserid,String anearby_svr)
	{
		super(acontext,view,(MyScrollView)view.findViewById(R.id.fragment_scroll_id),(LinearLayout)view.findViewById(R.id.big_frame),auserid,anearby_svr);
		// 48 is the header-load command that getUrl answers with the menu item request.
		init_cmd=48;
		
		items = new String[]{"Edit", "Image - Camera", "Image - Gallery"};
		adapter = new ArrayAdapter <String> (acontext, android.R.layout.select_dialog_item, items);

		builder = new AlertDialog.Builder(acontext);
		builder.setTitle("Settings");
		
		// The menu closes first, and then the tapped position picks the message: 0 (Edit) sends
		// 801, 1 (camera) sends 802, 2 (gallery) sends 803.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		           dialog.dismiss();
		   		if (item == 0)
		    		send_message(801, null,null);
		    	else if (item == 1)
		    		send_message(802, null,null);
		    	else if (item == 2)
		    		send_message(803, null,null);
		    }
		});

		dialog1 = builder.create();
		
	}
	/**
	 * Switches the field to TYPE_NULL so it no longer takes typed input, then hides the soft
	 * keyboard attached to the field's window.
	 */
	protected void hideSoftKeyboard(EditText input) {
        input.setInputType(InputType.TYPE_NULL);
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	/**
	 * True only when nothing is loaded yet, no load is running, and both menuid and a location
	 * exist. For example, if a location arrives while menuid is still null, this stays false until
	 * menuid is set.
	 */
	@Override
	protected boolean firstload_cond()
	{
		if(!bfirst_loaded && !bloading && menuid!=null && mCurrentLocation!=null)
		{
				return true;
		}
		return false;
	}

	/**
	 * Every fix updates mCurrentLocation, which commands 48, 49 and 50 read for lat and lng. Only
	 * the first fix clears the loaded flags and starts firstLoad, so later movement does not
	 * reload the screen.
	 */
	@Override
	public void  LocationChanged(Location alocation)
	{
		mCurrentLocation=alocation;
    	if(!location_changed_loaded)
    	{
    		location_changed_loaded=true;
    		bfirst_loaded=false;
    		data_loaded=false;
    		firstLoad();					
    	}
	}
	
	/**
	 * Builds the header from menu_item_layout and hides its order control, since this screen does
	 * not take orders.
	 */
	@Override
	public View InsertTitle() {
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = (View)inflater.inflate(R.layout.menu_item_layout, null);
		
    	View order = view.findViewById(R.id.id_order);
    	order.setVisibility(view.GONE);
		return view;
	}
	
	/**
	 * Returns the script URL and, as a side effect, sets querystr. For an unknown command, or when
	 * the tag of command 8, 9, 10 or 47 is null, it returns null and leaves querystr as it was.
	 */
	@Override
	protected String getUrl(int cmd,View obj) {
		String myurl = null;
		JSONObject jsonObj;
		
		switch(cmd)
		{
		case 1:
			jsonObj=(JSONObject)obj.getTag();
			myurl=nearby_svr+"apps/sc_functions.php";
			querystr="function_id="+String.valueOf(1)+"&userid="+userid;
			// Sends the opposite of the current like state: an islike value of true sends like=0,
			// and false or missing sends like=1.
			querystr+="&post_id="+jsonObj.optString("post_ID")+"&like="+(jsonObj.optBoolean("islike")?"0":"1");
			break;
		case 8:
			jsonObj=(JSONObject)obj.getTag();
			if(jsonObj == null) {
				Log.d("SC", "jsonObj=null");
				break;
			}
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(8)+"&userid="+userid;
			querystr+="&post_id="+jsonObj.optString("post_ID");
			break;
		case 9:
			jsonObj=(JSONObject)obj.getTag();
			if(jsonObj == null) {
				Log.d("SC", "jsonObj=null");
				break;
			}
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(9)+"&userid="+userid;
			querystr+="&post_id="+jsonObj.optString("post_ID");
			
			try {
				// Only the free-text title and content are URL-encoded as UTF-8. For example, "a
				// b&c" becomes "a+b%26c". The ids and numbers are appended as they are.
				String s=URLEncoder.encode(jsonObj.optString("post_title"),"UTF-8");
				querystr+="&post_title="+s;
				s=URLEncoder.encode(jsonObj.optString("post_content"),"UTF-8");
				querystr+="&post_content="+s;
		} 
			catch(UnsupportedEncodingException e) {
			
		}
		break;
		case 10:	//set_rating
			jsonObj=(JSONObject)obj.getTag();
			if(jsonObj == null) {
				Log.d("SC", "jsonObj=null");
				break;
			}
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(10)+"&userid="+userid;
			
			// Both values come from the item's JSONObject. set_rating is the double stored by
			// dialogClickListener2, so 4.0 is sent as "4.0".
			querystr+="&menuid="+jsonObj.optString("menuid");
			querystr+="&set_rating="+jsonObj.optString("set_rating");
			break;
		case 47:
			jsonObj=(JSONObject)obj.getTag();
			if(jsonObj != null) {
				myurl=nearby_svr+"apps/sc_functions.php";	
				querystr="function_id="+String.valueOf(47)+"&userid="+userid;
				
				querystr+="&menuid="+jsonObj.optString("menuid");
				
				try {
					String s=URLEncoder.encode(jsonObj.optString("menu_name_temp"),"UTF-8");
					querystr+="&menu_name="+s;
					s=URLEncoder.encode(jsonObj.optString("menu_desc_temp"),"UTF-8");
					querystr+="&menu_desc="+s;
					s=URLEncoder.encode(jsonObj.optString("sub_category_temp"),"UTF-8");
					querystr+="&sub_category="+s;
					// Type and price are appended without encoding. The price is the double parsed
					// in dialogClickListener, so "12.50" typed in the dialog is sent as "12.5".
					querystr+="&menu_type="+jsonObj.optString("menu_type_temp");
					querystr+="&price_unit="+jsonObj.optString("price_unit_temp");
			} 
				catch(UnsupportedEncodingException e) {
				
			}
			}
			break;
		case 48:
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(48)+"&userid="+userid;
			querystr+="&menuid=";
			// mCurrentLocation must be non-null here. firstload_cond guarantees this for the first
			// load.
			querystr+=menuid+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			querystr+="&country_code="+countrycode;
			break;
		case 49:
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(49)+"&userid="+userid;
			// mode and id_2 come from the superclass state. onPreprocess sets id_2 from each
			// reply, so the next page request carries the id the server last returned.
			querystr+="&menuid="+menuid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2)+"&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			break;
		case 50:
			myurl=nearby_svr+"apps/sc_functions.php";	
			querystr="function_id="+String.valueOf(50)+"&userid="+userid;
			querystr+="&menuid="+menuid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
			querystr+="&lat="+String.valueOf(mCurrentLocation.getLatitude())+"&lng="+String.valueOf(mCurrentLocation.getLongitude());
			break;
		}
		return myurl;
	}
	/**
	 * Opens the edit dialog prefilled from the header's JSONObject, using its display keys rather
	 * than the *_temp keys.
	 */
	public void EditMenuItem(){
		JSONObject obj=(JSONObject)TitleView.getTag();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Editing");

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lview = (View)li.inflate(R.layout.menu_edit_layout, null);
		// Tagging with the header lets dialogClickListener find both the JSONObject and the view
		// that command 47 needs.
		lview.setTag(TitleView);
		CheckBox cb = (CheckBox)lview.findViewById(R.id.id_share);
		EditText et = (EditText)lview.findViewById(R.id.menu_name);
		et.setText(obj.optString("name"));
		// The share checkbox is hidden in this dialog, although the layout contains it.
		cb.setVisibility(View.GONE);
		
		et = (EditText)lview.findViewById(R.id.menu_desc_id);
		// Description and sub-category fields are filled only if the layout has them. The name,
		// radio group and price fields are used without a check.
		if(et!=null)
			et.setText(obj.optString("menu_desc"));
		
		et = (EditText)lview.findViewById(R.id.sub_category);
		if(et!=null)
			et.setText(obj.optString("sub_category"));
		
		RadioGroup grp=(RadioGroup)lview.findViewById(R.id.myRadioGroup);
		// Only the exact string "FOOD" selects food; any other category, including an empty one,
		// selects drink.
		if(obj.optString("menu_category").equals("FOOD"))
			grp.check(R.id.food_id);
		else
			grp.check(R.id.drink_id);
		
		et = (EditText)lview.findViewById(R.id.price_unit);
		et.setText(obj.optString("price_unit"));
		
		builder.setView(lview);
		builder.setMessage("Edit Menu").setPositiveButton("Yes", dialogClickListener)
		    .setNegativeButton("No", dialogClickListener).show();
    }
	/**
	 * Applies a server reply to the screen. action is the command that was sent, obj is the view
	 * passed with it, and jsonArray.getJSONObject(index) is the reply item.
	 */
	@Override
	protected void InsertItems(int action,View obj,JSONArray jsonArray,int index ){
				switch(action) {
					// Edit reply: the server's values replace the display keys on the header's
					// object, and the header text is redrawn from them.
					case 47:
					AQuery aq =new AQuery(TitleView);
					try {
						JSONObject obj2=(JSONObject)TitleView.getTag();
						obj2.put("name", jsonArray.getJSONObject(index).optString("name"));
						obj2.put("menu_desc", jsonArray.getJSONObject(index).optString("menu_desc"));
						obj2.put("menu_category", jsonArray.getJSONObject(index).optString("menu_category"));
						obj2.put("sub_category", jsonArray.getJSONObject(index).optString("sub_category"));
						obj2.put("price_unit", jsonArray.getJSONObject(index).optString("price_unit"));
						
						// price_unit was stored as a string, and getDouble parses it. For example,
						// currency "USD", format "%.2f" and price "12.5" show "USD 12.50". A
						// missing key throws, and the catch then skips the remaining text updates.
						aq.id(R.id.price_unit).text(obj2.getString("currency")+" "+String.format(obj2.getString("currency_format"), obj2.getDouble("price_unit")));
						
						aq.id(R.id.profile_name).text(obj2.optString("name"));
						aq.id(R.id.menu_desc).text(obj2.optString("menu_desc"));
						aq.id(R.id.menu_category_id).text(obj2.optString("menu_category")+" - "+obj2.optString("sub_category"));
					}
					catch(JSONException e) {
						
					}
					break;
				// The reply object itself becomes the header's tag, so the edit and rate dialogs
				// later read and change this same object.
				case 48:		// full refresh
					aq=new AQuery(TitleView);
					try {
						TitleView.setTag(jsonArray.getJSONObject(index));
						
						aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1).image(jsonArray.getJSONObject(index).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
						aq.id(R.id.profile_name).text(jsonArray.getJSONObject(index).optString("name"));
						aq.id(R.id.menu_desc).text(jsonArray.getJSONObject(index).optString("menu_desc"));
						aq.id(R.id.menu_category_id).text(jsonArray.getJSONObject(index).optString("menu_category")+" - "+jsonArray.getJSONObject(index).optString("sub_category"));
						
						// getString and getDouble throw on missing keys, so a reply without rating
						// or price stops filling the header at that point.
						aq.id(R.id.tv_total_rating).text(jsonArray.getJSONObject(index).getString("total_rating"));
						aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonArray.getJSONObject(index).getDouble("rating")));
						aq.id(R.id.price_unit).text(jsonArray.getJSONObject(index).getString("currency")+" "+String.format(jsonArray.getJSONObject(index).getString("currency_format"), jsonArray.getJSONObject(index).getDouble("price_unit")));
						
						((RatingBar)TitleView.findViewById(R.id.ratingBar1)).setRating((float)jsonArray.getJSONObject(index).getDouble("rating"));
						
						ImageView imgview_menu=(ImageView)TitleView.findViewById(R.id.profile_img);
						
						if(jsonArray.getJSONObject(index).getString("menu_category").equals("FOOD"))
							imgview_menu.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_food2_icon));
						else
							imgview_menu.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_drink_icon));
						
						((ImageView)TitleView.findViewById(R.id.cafe_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_restaurant_icon));
						((ImageView)TitleView.findViewById(R.id.price_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_tag_xxl));
						
						// The distance is shown with two decimals, so 1.234 becomes "1.23km".
						aq.id(R.id.cafe_away_id).text(String.format("%.2fkm", jsonArray.getJSONObject(index).getDouble("distance")));
						aq.id(R.id.cafe_name).text(jsonArray.getJSONObject(index).getString("cafe_name"));
						TextView tv = (TextView)TitleView.findViewById(R.id.cafe_name);
						// The venue name carries the reply object. Tapping it opens CafeActivity
						// with coordinates parsed from the vlat and vlng strings and with slat and
						// slng set to 0.
						tv.setTag(jsonArray.getJSONObject(index));
						tv.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
									try {
										JSONObject jsonObj=(JSONObject)v.getTag();
									Intent i = new Intent(context, CafeActivity.class);
									i.putExtra("lat", Double.valueOf(jsonObj.getString("vlat")));
									i.putExtra("lng", Double.valueOf(jsonObj.getString("vlng")));
									i.putExtra("name", jsonObj.getString("cafe_name"));
									i.putExtra("url", jsonObj.getString("cafe_url_link"));
									i.putExtra("locality", jsonObj.getString("cafe_locality"));
									i.putExtra("city", jsonObj.getString("cafe_city"));
									i.putExtra("venue_type","restaurant");
									i.putExtra("venue_status",jsonObj.getString("venue_status"));
									i.putExtra("slat",0.0);
									i.putExtra("slng",0.0);
									i.putExtra("userid",userid);   
									
									i.putExtra("venueid",jsonObj.getString("venueid"));
									context.startActivity(i);
								}
								catch (JSONException e) {
								}
								
							}
						});
						// Posts tab: the tap is ignored while a load runs; otherwise it clears the
						// list, resets last_index, moves the highlight and requests command 50.
						Button sb=(Button) TitleView.findViewById(R.id.id_menu_timeline);
						sb.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view)
							{
								if(!bloading)
								{
									Clear();
										list_type=50;
									last_index=-1;
									if(ll_but!=null)
										ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
								
									ll_but = (Button)view;
									ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
								
									TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
								
									if(!do_server_action(list_type, null, null))
										showMsg("process busy!");
								}
							}
						});
						// Ratings tab: works the same way as the posts tab but requests command
						// 49.
						sb=(Button) TitleView.findViewById(R.id.id_rating);
						sb.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view)
							{
								if(!bloading)
								{
									Clear();
										list_type=49;
									last_index=-1;
									if(ll_but!=null)
										ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
								
									ll_but = (Button)view;
									ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
								
									TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
								
									if(!do_server_action(list_type, null, null))
										showMsg("process busy!");
								}
							}
						});
						// The settings menu is offered only when the item's userid string equals
						// the viewer's userid.
						ImageView view = (ImageView)TitleView.findViewById(R.id.menu_3dots_img);
						view.setTag(TitleView);
						
						if(!jsonArray.getJSONObject(index).optString("userid").equals(userid))
							view.setVisibility(view.GONE);
						
						view.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								dialog1.show();
							}
						});
						// The rating shortcut in the header is shown under the same owner check as
						// the settings menu.
						view = (ImageView)TitleView.findViewById(R.id.menu_3dots_rating);
						if(!jsonArray.getJSONObject(index).optString("userid").equals(userid))
							view.setVisibility(view.GONE);
						view.setTag(TitleView);
						view.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								// The tag chain is image to header to JSONObject. The dialog
								// starts at the viewer's own myrating, and its Yes button sends
								// command 10 for the header.
								View view=(View)v.getTag();
								JSONObject obj=(JSONObject)view.getTag();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("Rating:");

								LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								lview = (View)li.inflate(R.layout.rate_menu, null);
								// dialogClickListener2 reads this tag to know which view's object
								// to update and send.
								lview.setTag(view);// keep reference to this view
								((RatingBar)lview.findViewById(R.id.ratingBar1)).setRating((float)obj.optDouble("myrating"));
								
								builder.setView(lview);
								builder.setMessage("Rate this?").setPositiveButton("Yes", dialogClickListener2)
								    .setNegativeButton("No", dialogClickListener2).show();
							}
						});
							
					}
					catch(JSONException e) {
						
					}
					
					break;
				case 8:
					// Delete reply: the row view is removed from rl.
					rl.removeView(obj);
					break;
				// Post edit reply: the caption is refreshed, and the content block is shown only
				// when the new content is non-empty.
				case 9:
					try {
						String jsonObj=jsonArray.getJSONObject(index).getString("post_title");
						aq =new AQuery(obj);
						aq.id(R.id.caption_id).text(jsonObj);
						jsonObj=jsonArray.getJSONObject(index).getString("post_content");
						if(jsonObj.length()>0) {
							obj.findViewById(R.id.content_id).setVisibility(View.VISIBLE);
							aq.id(R.id.content_txt).text(jsonArray.getJSONObject(index).getString("post_content"));
						} else
							obj.findViewById(R.id.content_id).setVisibility(View.GONE);
						break;
					} catch (JSONException e) {
					}
					break;
					
				// Rating reply: obj is the view sent with command 10, either the header or a post
				// row. Its object and rating widgets are refreshed from the server's totals.
				case 10://set rating
					aq =new AQuery(obj);
					JSONObject obj2=(JSONObject)obj.getTag();
					try {
						obj2.put("myrating", jsonArray.getJSONObject(index).getDouble("myrating"));
						obj2.put("rating", jsonArray.getJSONObject(index).getDouble("rating"));
						obj2.put("total_rating", jsonArray.getJSONObject(index).getInt("total_rating"));
						aq.id(R.id.tv_total_rating).text(obj2.getString("total_rating"));
						aq.id(R.id.tv_rating_value).text(String.format("%.2f", obj2.getDouble("rating")));
						((RatingBar)obj.findViewById(R.id.ratingBar1)).setRating((float)obj2.getDouble("rating"));
						
					} catch (JSONException e) {
					}
						
					
					break;
				// The list commands use the superclass's handling, which in turn calls InsertLayer
				// for each row.
				case 49:
				case 50:	
					super.InsertItems(action, obj, jsonArray, index);
					break;
				}
	}
	/**
	 * Builds one list row: list type 49 gives a rating row and 50 gives a post row. Any other type
	 * returns null.
	 */
	@Override
	protected View InsertLayer(int list_type,JSONObject jsonObj ){
		 int post_id;
		 String url;
		 String s2;
		 View v=null;
		 double lapse;
			
			// Rating row: shows the rater's picture, name and stars. Tapping the name opens that
			// user's profile, in edit mode when it is the viewer.
			if(list_type==49) {
				Log.d("SC","5...here");
				LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = (View)inflater.inflate(R.layout.rating_item, null);
        		v.setTag(jsonObj);
	    					
        		AQuery aq =new AQuery(v);
				try {
					// The picture loads only when profile_url is present. The remaining fields
					// throw on missing keys, which leaves the row partly filled.
					if(jsonObj.has("profile_url"))
						aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"),true, true,200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
					aq.id(R.id.tv_cafe_name).text("");
				aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonObj.getDouble("rating")));
				aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
				((RatingBar)v.findViewById(R.id.ratingBar1)).setRating((float)jsonObj.getDouble("rating"));

				TextView tv = (TextView)v.findViewById(R.id.tv_displayname);
				tv.setTag(jsonObj);
				tv.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
								try {
									JSONObject jsonObj=(JSONObject)v.getTag();
								Intent i = new Intent(context, UserProfileActivity.class);
									i.putExtra("userid", userid);
									i.putExtra("profile_id", jsonObj.getString("user_id"));
								if(jsonObj.getString("user_id").equals(userid))
									i.putExtra("edit", true);
								else
									i.putExtra("edit", false);
									context.startActivity(i);
							}
							catch (JSONException e) {
						}
							
						}
					});
			
				}
				catch(JSONException e) {
					
				}
			} else if(list_type==50) {
	    // Post row: sections of news_layout that do not apply here are hidden first, and the
	    // post's text, images, likes and optional venue box are filled in.
	    String url2;
	    String caption_t;
				try {
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.news_layout, null);
		    
					Log.d("WS","IDnews3.0001=");
			    	v.findViewById(R.id.menu_layout).setVisibility(View.GONE);
					Log.d("WS","IDnews3.0002=");
			    	v.findViewById(R.id.profile_venue).setVisibility(View.GONE);
					Log.d("WS","IDnews3.0003=");
			    	v.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
					Log.d("WS","IDnews3.0004=");
					v.findViewById(R.id.profile_menu).setVisibility(View.GONE);
					Log.d("WS","IDnews3.0005=");
					v.findViewById(R.id.profile_event).setVisibility(View.GONE);
					Log.d("WS","IDnews3.0006=");
	    	v.setTag(jsonObj);
	    	url=jsonObj.getString("profile_url");
			caption_t=jsonObj.getString("post_title");
			post_id=jsonObj.getInt(keyid);
			AQuery aq =new AQuery(v);
			Log.d("WS", "IDnews3="+String.valueOf(post_id));
	    	// Converts lapse in seconds to one unit, rounding up at each step. For example, 90
	    	// becomes ceil(1.5)=2, shown as "2m"; 7300 becomes 122 minutes and then ceil(2.03)=3,
	    	// shown as "3h"; exactly 60 stays "60 seconds".
	    	lapse=Double.valueOf(jsonObj.getString("lapse"));
	    	s2=" seconds";
	    	if(lapse>60)
	    	{
	    		lapse=Math.ceil(lapse/60);
	    		s2="m";
	    		if(lapse>60)
	    		{
	    			lapse=Math.ceil(lapse/60);
	    			s2="h";
	    			if(lapse>24) {
	    				lapse=Math.ceil(lapse/24);
		    			s2="d";
	    			}
	    		}
	    	}
	    	url2=jsonObj.getString("url_link");
			
	    	Button but=(Button)v.findViewById(R.id.count_comment);
			but.setTag(jsonObj);
    		but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				JSONObject jsonObj2=(JSONObject)view.getTag();
				Intent i = new Intent(context, PostActivity.class);
				i.putExtra("post_ID",jsonObj2.optInt("post_ID"));
				i.putExtra("userid",userid);
				context.startActivity(i);
			}
			});
    		Log.d("WS", "IDnews4.1="+String.valueOf(post_id));
			// The like button carries the whole row, because getUrl case 1 reads post_ID and
			// islike from the row's tag.
			final Button b=(Button)v.findViewById(R.id.id_like);
			b.setTag(v);
			b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Likes are ignored until data_loaded is true. The button turns green before the
				// request is sent, whatever the result turns out to be.
				if(data_loaded)
				{
					command_id=1;
					View view_object=(View)view.getTag();
					b.setBackgroundColor(Color.rgb(0, 255, 0));
					if(!do_server_action(command_id, view_object, null))
						showMsg("process busy!");
				}
			}
			});
			Log.d("WS", "IDnews4.2="+String.valueOf(post_id));
					TextView view = (TextView)v.findViewById(R.id.profile_name);
					view.setTag(jsonObj);
					view.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							JSONObject jsonObj2=(JSONObject)v.getTag();
							Intent i = new Intent(context, UserProfileActivity.class);
							try {
								i.putExtra("userid", userid);
								i.putExtra("profile_id", jsonObj2.getString("userid"));
								if(jsonObj2.getString("userid").equals(userid))
									i.putExtra("edit", true);
								else
									i.putExtra("edit", false);
							}
							catch(JSONException e) {
								
							}
							context.startActivity(i);
						}
					});

				// A missing or empty target_id hides the target block. Otherwise the target's
				// picture, name and login are required.
				if(jsonObj.optString("target_id").equals(""))
					v.findViewById(R.id.target_profile).setVisibility(v.GONE);
	    		else {
		    		((AQuery)aq.id(R.id.target_profile_img).progress(null)).image(jsonObj.getString("target_url"),true, true,200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
	    			aq.id(R.id.target_profile_name).text(jsonObj.getString("target_nickname"));
	    			aq.id(R.id.target_user_login).text("@"+jsonObj.getString("target_user_login"));
	    		}
				// lapse already holds a whole number here, so floor followed by the int cast only
				// drops the ".0".
				aq.id(R.id.lapse_id).text(String.valueOf((int)Math.floor(lapse))+s2);
				((AQuery)aq.id(R.id.news_image).progress(R.id.pbHeaderProgress1)).image(url2,true, true,200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
				((AQuery)aq.id(R.id.profile_img).progress(null)).image(url,true, true,200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
				aq.id(R.id.profile_name).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login).text("@"+jsonObj.getString("user_login"));
	        	aq.id(R.id.caption_id).text(caption_t);
	        	// Empty content hides the whole content block rather than showing blank text.
	        	if(jsonObj.getString("post_content").length()>0)
	        		aq.id(R.id.content_txt).text(jsonObj.getString("post_content"));
	        	else
	        		v.findViewById(R.id.content_id).setVisibility(View.GONE);
	        	aq.id(R.id.count_like).text(jsonObj.getString("likes")+" likes");

				ImageView view2 = (ImageView)v.findViewById(R.id.news_image);
				view2.setTag(jsonObj);
				view2.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						JSONObject jsonObj2=(JSONObject)v.getTag();
						Intent i = new Intent(context, PostActivity.class);
						i.putExtra("post_ID",jsonObj2.optInt("post_ID"));
						i.putExtra("userid",userid);
						context.startActivity(i);
					}
				});
				ImageView view3 = (ImageView)v.findViewById(R.id.menu_3dots_img);
				
				view3.setTag(v);
				view3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v2) {
					}
				});
				// The three-dot image stays visible only on the viewer's own posts.
				if(!jsonObj.optString("userid").equals(userid))
					view3.setVisibility(view3.GONE);	
				Button but2=(Button)v.findViewById(R.id.count_like);
				but2.setTag(jsonObj);
				but2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					JSONObject jsonObj=(JSONObject)view.getTag();
					Intent ia = new Intent(context, LikeActivity.class);
					try {
						ia.putExtra("userid", userid);
						ia.putExtra("post_ID",jsonObj.getInt("post_ID"));
					}
					catch(JSONException e) {
						
					}
					
					context.startActivity(ia);
				}
				});
	        	// The like button's background shows whether the viewer already likes the post.
	        	if(jsonObj.getBoolean("islike"))
	        		b.setBackgroundResource(R.drawable.button_bg_highlight);
	        	else
	        		b.setBackgroundResource(R.drawable.button_bg_transparent);
	        	aq.id(R.id.count_comment).text(jsonObj.getString("count")+" Comments");
	         // The menu section stays hidden unless the post has both cafe and menu set to 1.
	         v.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
	         Log.d("WS", "IDnews4.5="+String.valueOf(post_id));
	         // cafe==1 shows the venue box. Inside it, menu==1 adds the rated menu item, and any
	         // other value shows the venue only.
	         if(jsonObj.getInt("cafe") == 1)
	         {	// enable cafe box
	        	 if(jsonObj.getInt("menu") == 1)
	        	 {
	        		 v.findViewById(R.id.id_second_layer).setVisibility(View.VISIBLE);
				// food/beverage
		        	ImageView img = (ImageView)v.findViewById(R.id.menu_img);
		        	
		        	if(jsonObj.getString("menu_category").equals("FOOD"))
		        		img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_food2_icon));
		        	else
		        		img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_drink_icon));
	
		        	aq.id(R.id.menu_name).text(jsonObj.getString("menu_name"));
		        	
		        	aq.id(R.id.tv_total_rating).text(jsonObj.getString("total_rating"));
		        	aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonObj.getDouble("rating")));
					
		        	((RatingBar)v.findViewById(R.id.ratingBar1)).setRating((float)jsonObj.getDouble("rating"));
		        	
					TextView tv = (TextView)v.findViewById(R.id.menu_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener() {
						
									
						@Override
						public void onClick(View v) {
							try {
								JSONObject jsonObj=(JSONObject)v.getTag();
								Intent i = new Intent(context, MenuActivity.class);
								i.putExtra("menuid", jsonObj.getString("menuid"));
								i.putExtra("userid",userid);    								
								i.putExtra("venueid", jsonObj.getString("venueid"));
								context.startActivity(i);
							}
							catch (JSONException e) {
							}
						}
					});
					// The row view is the tag here, so a rating sent from this row comes back to
					// InsertItems case 10 with this row and updates its own stars.
					view3 = (ImageView)v.findViewById(R.id.menu_3dots_rating);
					if(!jsonObj.optString("userid").equals(userid))
						view3.setVisibility(view3.GONE);
					view3.setTag(v);
					view3.setOnClickListener(new View.OnClickListener(){
	
						@Override
						public void onClick(View v) {
							View view=(View)v.getTag();
							JSONObject obj=(JSONObject)view.getTag();
							
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage("Rating:");

							LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							lview = (View)li.inflate(R.layout.rate_menu, null);
							lview.setTag(view);// keep reference to this view
							((RatingBar)lview.findViewById(R.id.ratingBar1)).setRating((float)obj.optDouble("myrating"));
							
							builder.setView(lview);
							builder.setMessage("Rate this?").setPositiveButton("Yes", dialogClickListener2)
							    .setNegativeButton("No", dialogClickListener2).show();
						}
					});
					
					
					((ImageView)v.findViewById(R.id.venue_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_restaurant_icon));
					aq.id(R.id.venue_away_id).text(String.format("%.2fkm", jsonObj.getDouble("distance")));
					aq.id(R.id.venue_name).text(jsonObj.getString("cafe_name"));
					tv=(TextView)v.findViewById(R.id.venue_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener() {
					
								
					@Override
					public void onClick(View v) {
						try {
							JSONObject jsonObj=(JSONObject)v.getTag();
							Intent i = new Intent(context, CafeActivity.class);
							i.putExtra("userid",userid);    
							i.putExtra("venueid", jsonObj.getString("venueid"));
							context.startActivity(i);
						}
						catch (JSONException e) {
						}
						
					}
				});   
					
	        	 }	// menu
	        	 else {	// without venue menu
					// remove menu tag from layout
						((LinearLayout)v.findViewById(R.id.profile_menu)).setVisibility(View.GONE);
	
		        	((ImageView)v.findViewById(R.id.venue_img)).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_restaurant_icon));
		        	// In the venue-only case, tapping the venue name opens CafeActivity with just
		        	// userid and venueid.
		        	aq.id(R.id.venue_name).text(jsonObj.getString("cafe_name"));
	
					aq.id(R.id.venue_away_id).text(String.format("%.2fkm", jsonObj.getDouble("distance")));
					TextView tv = (TextView)v.findViewById(R.id.venue_name);
					tv.setTag(jsonObj);
					tv.setOnClickListener(new OnClickListener() {
					
								
						@Override
						public void onClick(View v) {
							try {
								JSONObject jsonObj=(JSONObject)v.getTag();
								Intent i = new Intent(context, CafeActivity.class);
								i.putExtra("userid",userid);  
								i.putExtra("venueid", jsonObj.getString("venueid"));
								context.startActivity(i);
							}
							catch (JSONException e) {
							}
							
						}
					});   
	        	 }
	         }	// cafe
	         else {
	        	 ((LinearLayout)v.findViewById(R.id.profile_cafe)).setVisibility(v.GONE);

		     	 ((LinearLayout)v.findViewById(R.id.profile_menu)).setVisibility(View.GONE);
	         }
	         Log.d("WS", "IDnews4.6="+String.valueOf(post_id));
	         Log.d("WS", "IDnews4.6="+String.valueOf(post_id));
		}
		catch(NullPointerException e) {
			// A NullPointerException while filling the row, for example a layout id missing from
			// news_layout, clears the whole list. The partly built v is still returned.
			Clear();
		}
		catch(JSONException e) {
			// A missing or badly typed JSON key is only logged, and the row is returned as far as
			// it was filled.
			Log.d("WS", "IDnews10="+e.getMessage());	
		}
			}
	return v;
}
	/**
	 * Runs on each reply before it is processed. For lists 49 and 50 it stores the reply's id as
	 * the paging position id_2.
	 */
	protected boolean onPreprocess(int cmd,JSONObject obj,boolean poststatus)
	{
		boolean ret=poststatus;
		// In modes 0 and 1 the result is forced to true; any other mode passes poststatus through
		// unchanged.
		if(cmd==49 || cmd==50) {
			try {
				// A missing id throws before the mode checks, so both id_2 and the result stay as
				// they were.
				id_2 = obj.getInt("id");
				if(mode==0) {
						if(!ret) {
						ret=true;
				}
				}	 
				if(mode==1) {
					if(!ret) {
						ret=true;
						}
				}
			}
			catch(JSONException e) {
			}
			
		}
		return ret;
	}
	/**
	 * The first call while get_profile is false switches the list to posts (50), highlights the
	 * posts tab and requests the first page. Each later call only shows the header's progress bar.
	 */
	@Override
	protected void onPostAction(int last_action,View view,boolean handled) {
		if(!get_profile){
			get_profile=true;
			bfirst_loaded=false;
			list_type=50;
			last_index=-1;
			if(ll_but!=null)
				ll_but.setBackgroundResource(R.drawable.button_bg_transparent);
		
			ll_but = (Button)TitleView.findViewById(R.id.id_menu_timeline);
			ll_but.setBackgroundResource(R.drawable.button_bg_highlight);
		
			// This check comes after TitleView has already been used two lines above to find the
			// posts button.
			if(TitleView!=null)
				TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
		
			if(!do_server_action(list_type, null, null))
				showMsg("process busy!");
		}
		else if(TitleView!=null)
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
	}
}
