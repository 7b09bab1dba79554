/*
 * Shows prayer times for the device location or a chosen personalised location, and lets the user
 * adjust the calculation settings sent to the server. A single JSONObject held as the tag of
 * SummaryLayer stores the current settings. The offset, method, juristic, daylight, GMT and save
 * controls edit that object. getUrl serialises it into the WORLD_SOLAT_TIME query. InsertItems
 * routes each returned row by its "set" value: a summary update, a personalised-set row or a day
 * row of times. firstLoad must run first, once a location is known, to seed the location fields
 * before get_world_solat builds the screen and sends the first request.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorldSolatProfile extends genericScroller {
	/**
	 * Function ids sent as function_id in the query; getUrl and InsertItems both switch on them to
	 * build the request and to route the response rows.
	 */
	public static final int WORLD_SOLAT_TIME = 87;
	public static final int GET_PERSONALIZE_SET = 89;
	public static final int REMOVE_PERSONALIZE_SET = 90; 
	/**
	 * Rebuilt on every get_world_solat call; its tag is the settings JSONObject that every dialog
	 * listener reads and mutates at click time and getUrl serialises.
	 */
	public View SummaryLayer = null;
	
	/**
	 * Path segment placed between the server base and "/sc_functions.php" for every request built
	 * in getUrl.
	 */
	private String site = "apps";
	
	/**
	 * Stay 0 until firstLoad copies the current location or a personalised set's "select" button
	 * copies its stored coordinates; sent as lat and lng and used for the degree-minute text and
	 * the zone estimate.
	 */
	public double lat = 0;
	public double lng = 0;
	
	/**
	 * These three are read from default preferences in firstLoad and replaced from a personalised
	 * set on select. countrycode also decides which summary controls are shown and enabled.
	 */
	public String countryname="";
	public String countrycode="";
	public String locality="";
	
	/**
	 * Column width for every cell of the header and day rows, computed in get_world_solat before
	 * any row is inflated.
	 */
	int xwidth;
	int yheight;
	/**
	 * Total width divided across the eight columns (date plus seven times); the default of 100
	 * gives columns of 13.
	 */
	public int mWidth=100;
	private int year;
	private int month;
	private int day;
	/**
	 * Formatted once in the constructor as year-month-day with two-digit month and day, then sent
	 * as tarikh on every WORLD_SOLAT_TIME request made by this instance.
	 */
	private String date;

	/**
	 * Inflated anew each time the offset dialog opens; the save_ok listener reads the edit fields
	 * from whichever view was inflated last.
	 */
	private View offset_settings = null;
	/**
	 * Kept in a field so the single-choice listener created inside the save click handler can
	 * dismiss the dialog it belongs to.
	 */
	private AlertDialog lDialog;
	/**
	 * Base address used only for WORLD_SOLAT_TIME; the personalised-set requests use nearby_svr
	 * instead.
	 */
	public String search_svr = "";

	/**
	 * Both view lookups need ContentView to contain fragment_scroll_id and big_frame, since the
	 * casts and the super call happen before any other setup.
	 */
	public WorldSolatProfile(final Context context, View ContentView,String userid,String nearby_svr) {
		super(context, ContentView, (MyScrollView)ContentView.findViewById(R.id.fragment_scroll_id), (LinearLayout)ContentView.findViewById(R.id.big_frame), userid, nearby_svr);		
		init_cmd = GET_PERSONALIZE_SET;
		hide_title = false;
		bot_scroll = false;//disable auto scroll to bottom
		top_scroll = false;
		
	    // The date is built from the device calendar at construction time and is not refreshed
	    // later.
	    Calendar PlanTime = Calendar.getInstance();
	    
	    year = PlanTime.get(Calendar.YEAR);
	    // Calendar.MONTH is zero-based, so 1 is added to get the calendar month number.
	    month  = (PlanTime.get(Calendar.MONTH))+1;
	    day = PlanTime.get(Calendar.DAY_OF_MONTH);
	    
	    // Pads single-digit values, so month 3 and day 5 become "03" and "05" and the date reads
	    // as year-03-05.
	    String s = String.valueOf(month);
	    if (s.length()<2)
	    {
	    	s = "0"+s;
	    }
	    String d = String.valueOf(day); 
	    if (d.length()<2)
	    {
	    	d = "0"+d;
	    }
	    date =  String.valueOf(year) +"-"+ s +"-"+d;
	    
	}

	@Override
	public void firstLoad()
	{
		// Runs the body at most once per instance: firstload_cond is false once bfirst_loaded is
		// set, and also while loading or before a location exists.
		if (firstload_cond())
		{
			bfirst_loaded=true;
			if (!data_loaded)
				Clear();
			else
				mode = 1;
			
			if (TitleView!= null)
				TitleView.setVisibility(View.VISIBLE);	
			
			//get from preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults apply when a key is missing: "MY" for the country code, and empty strings
			// for locality and country name.
			countrycode = preferences.getString("countrycode", "MY");			
			locality = preferences.getString("CITY", "");
			countryname = preferences.getString("country", "");
			// Safe to dereference here because firstload_cond only returns true when
			// mCurrentLocation is non-null.
			lat = mCurrentLocation.getLatitude();
			lng = mCurrentLocation.getLongitude();
			
			// Passing null makes get_world_solat start from the all-zero default settings instead
			// of a personalised set.
			get_world_solat(null);
		}
	}

	
	/**
	 * Rebuilds the screen and sends one WORLD_SOLAT_TIME request. It clears content, shows
	 * progress, inflates a new summary panel with every control disabled, and attaches the
	 * settings object as its tag. It then wires the dialogs, adds the summary and header rows, and
	 * fires the request. overwrite_jso is used as the settings object when given (the
	 * personalised-set select path); otherwise defaults are built. Controls are re-enabled only
	 * when the response contains a set==1 row.
	 */
	public void get_world_solat(final JSONObject overwrite_jso)
	{	
		Clear();
		mode = 0;
		// Reuses the existing title's progress indicator; otherwise a title is created and
		// appended at the end of rl's children.
		if (TitleView!= null)
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
		else
		{
			TitleView = InsertTitle();
			rl.addView(TitleView,rl.getChildCount());
		}
		BottomView = null;
		showMsg("Wait....!");
		// Integer division, so mWidth 100 gives 100/8 = 12, plus 1 = 13 pixels per column.
		xwidth = (mWidth/8)+1;
		
		yheight=70;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh panel each call, so listeners and the tag below never carry over from a previous
		// call.
		SummaryLayer = inflater.inflate(R.layout.location_summary, null); 
		
		boolean show_local;
		// Country codes MY, BN and SG get the zone panel; any other code gets the info panel. The
		// same three codes keep the method, juristic, daylight and GMT controls disabled after
		// loading.
		show_local = countrycode.equals("MY");
		if (countrycode.equals("BN"))
			show_local=true;
		if (countrycode.equals("SG"))
			show_local=true;
		((Button)SummaryLayer.findViewById(R.id.id_label1)).setEnabled(false);
		((Button)SummaryLayer.findViewById(R.id.id_label2)).setEnabled(false);
		((Button)SummaryLayer.findViewById(R.id.id_label3)).setEnabled(false);
		((EditText)SummaryLayer.findViewById(R.id.gmt)).setEnabled(false);
		((Button)SummaryLayer.findViewById(R.id.id_offset)).setEnabled(false);
		((Button)SummaryLayer.findViewById(R.id.id_apply)).setEnabled(false);
		((Button)SummaryLayer.findViewById(R.id.id_save)).setEnabled(false);
		if (show_local)
		{
			//hide info
			SummaryLayer.findViewById(R.id.info_layer).setVisibility(View.GONE);
		}
		else
		{
			//hide zone
			SummaryLayer.findViewById(R.id.zone_layer).setVisibility(View.GONE);
		}
		
		final JSONObject jso;
		// When supplied, the caller's object becomes the live settings tag and is mutated by every
		// later dialog and by getUrl's save reset.
		if (overwrite_jso!= null)
			jso = overwrite_jso;
		else
		{
			// Default settings: all eight offsets 0, Juristic 1.0, auto mode (set 0), no save
			// request and local basis (country 0).
			jso = new JSONObject();
			try {
				jso.put("SubuhOffsetMinute", 0);
				jso.put("SyurukOffsetMinute", 0);
				jso.put("DhuhaOffsetMinute", 0);
				jso.put("ZohorOffsetMinute", 0);
				jso.put("JummuahOffsetMinute", 0);
				jso.put("AsarOffsetMinute", 0);
				jso.put("MaghribOffsetMinute", 0);
				jso.put("IsyakOffsetMinute", 0);
				jso.put("Juristic", 1.0);
				jso.put("daylight", 0);
				jso.put("calc", 0);
				jso.put("gmt", 0);
				jso.put("set", 0);	//0=auto, 1=manual, 2=personalize
				jso.put("save", 0);
				jso.put("country", 0);
			} catch (JSONException e) {
			}	
		}
		// From here on every listener fetches the settings via getTag, so replacing the tag would
		// redirect all of them.
		SummaryLayer.setTag(jso);
		
		// Opens a dialog pre-filled with the current offset minutes. Its OK button validates all
		// eight values before storing them in the tag. Accepted values are only kept locally; they
		// reach the server with the next apply, save or reload request.
		SummaryLayer.findViewById(R.id.id_offset).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder lDialogBuilder = new AlertDialog.Builder(context); 				
		        lDialogBuilder.setTitle("Offset Settings");
	        	// Read at click time rather than captured, so the fields show values set by
	        	// earlier dialogs or by the last server response.
	        	JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
	        	
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				offset_settings = inflater.inflate(R.layout.offset_settings, null); 	
				EditText edit = ((EditText)offset_settings.findViewById(R.id.subuh));				
				// optString turns the stored int into text, for example 0 becomes "0"; a missing
				// key would give an empty field.
				edit.setText(jso.optString("SubuhOffsetMinute"));
				
				 edit = ((EditText)offset_settings.findViewById(R.id.syuruk));				
		    	 edit.setText(jso.optString("SyurukOffsetMinute"));

		    	 edit = ((EditText)offset_settings.findViewById(R.id.dhuha));
		    	 edit.setText(jso.optString("DhuhaOffsetMinute"));

		    	 edit = ((EditText)offset_settings.findViewById(R.id.zohor));				
		    	 edit.setText(jso.optString("ZohorOffsetMinute"));
		    	 
		    	 edit = ((EditText)offset_settings.findViewById(R.id.jummuah));				
		    	 edit.setText(jso.optString("JummuahOffsetMinute"));
		    	 
		    	 edit = ((EditText)offset_settings.findViewById(R.id.asar));				
		    	 edit.setText(jso.optString("AsarOffsetMinute"));
		    	 
		    	 edit = ((EditText)offset_settings.findViewById(R.id.maghrib));				
		    	 edit.setText(jso.optString("MaghribOffsetMinute"));
		    	 
		    	 edit = ((EditText)offset_settings.findViewById(R.id.isyak));				
		    	 edit.setText(jso.optString("IsyakOffsetMinute"));
		    	 
		    	 // Re-reads the tag and the fields from offset_settings, parses each with
		    	 // parseOffset, range-checks in prayer order, and on success writes all eight back
		    	 // together. Either way the dialog is closed.
		    	 offset_settings.findViewById(R.id.save_ok).setOnClickListener(new Button.OnClickListener() {
		    		 public void onClick(View v)
		    		 {
		 	        	JSONObject jso = (JSONObject) SummaryLayer.getTag();
		 	        	EditText edit = ((EditText)offset_settings.findViewById(R.id.subuh));				
		 	        	// A blank or non-numeric field yields Integer.MIN_VALUE, which always
		 	        	// fails the lower bound below.
		 	        	int subuh = parseOffset(edit);
		 	        	edit = ((EditText)offset_settings.findViewById(R.id.syuruk));				
			 	        int syuruk = parseOffset(edit);
			 	        edit = ((EditText)offset_settings.findViewById(R.id.dhuha));	 	        	
			 			int dhuha = parseOffset(edit);
			 			edit = ((EditText)offset_settings.findViewById(R.id.zohor));	 	        	
			 			int zohor = parseOffset(edit);
			 			edit = ((EditText)offset_settings.findViewById(R.id.jummuah));	 	        	
			 			int jummuah = parseOffset(edit);
			 	        edit = ((EditText)offset_settings.findViewById(R.id.asar));	 	        	
			 			int asar = parseOffset(edit);
			 			edit = ((EditText)offset_settings.findViewById(R.id.maghrib));	 	        	
			 			int maghrib = parseOffset(edit);
			 	        edit = ((EditText)offset_settings.findViewById(R.id.isyak));	 	        	
			 			int isyak = parseOffset(edit);
			 				 	        
			 	        //msg names the first offset found out of range
			 	        boolean ok = true;
			 	        // Each later block runs only while ok is still true, so msg keeps the name
			 	        // of the first failing prayer. For example, Subuh 40 fails (limit 30) and
			 	        // the message reads "Fajr Offset out of range!".
			 	        String msg = "Fajr";
			 	        // Allowed minutes, inclusive: Subuh -60..30, Syuruk -15..30, Dhuha
			 	        // -10..45, Zohor and Jummuah -75..100, Asar -30..75, Maghrib -25..25,
			 	        // Isyak -30..120.
			 	        if ((subuh<-60))
			 	        	ok = false;
			 			if (subuh > 30)
			 				ok = false;
			 			if (ok)
			 			{	 			
			 				msg = "Syuruk";
				 			if ((syuruk<-15))
				 	        	ok = false;
				 			if (syuruk > 30)
				 				ok = false;
			 			}
			 			if (ok)
			 			{	 			
			 				msg = "Dhuha";
				 			if ((dhuha<-10))
				 	        	ok = false;
				 			if (dhuha > 45)
				 				ok = false;
			 			}
			 			if (ok)
			 			{	 			
			 				msg = "Zohor";
				 			if ((zohor<-75))
				 	        	ok = false;
				 			if (zohor > 100)
				 				ok = false;
			 			}
			 			if (ok)
			 			{	 			
			 				msg = "Jummuah";
				 			if ((jummuah<-75))
				 	        	ok = false;
				 			if (jummuah > 100)
				 				ok = false;
			 			}
			 			if (ok)
			 			{	 			
			 				msg = "Asar";
				 			if ((asar<-30))
				 	        	ok = false;
				 			if (asar > 75)
				 				ok = false;
			 			}
			 			if (ok)
			 			{	 			
			 				msg = "Maghrib";
				 			if ((maghrib<-25))
				 	        	ok = false;
				 			if (maghrib > 25)
				 				ok = false;
			 			}	
			 			if (ok)
			 			{	 			
			 				msg = "Isyak";
				 			if ((isyak<-30))
				 	        	ok = false;
				 			if (isyak > 120)
				 				ok = false;
			 			}
			 			
						// On failure nothing is written, so the tag keeps all previous offsets;
						// partial updates never happen.
						if (!ok) 
						{	
							showMsg(msg+" Offset out of range!");
						}
						else
						{	
							//put in json
							try {
								jso.put("SubuhOffsetMinute", subuh);
								jso.put("SyurukOffsetMinute", syuruk);
								jso.put("DhuhaOffsetMinute", dhuha);
								jso.put("ZohorOffsetMinute", zohor);
								jso.put("JummuahOffsetMinute", jummuah);
								jso.put("AsarOffsetMinute", asar);
								jso.put("MaghribOffsetMinute", maghrib);
								jso.put("IsyakOffsetMinute", isyak);
								showMsg("ok");
							} catch (JSONException e) {
							}
						}
		    		     ((AlertDialog)v.getTag()).dismiss();
					}	
		    	 });
		    	 
		        lDialogBuilder.setView(offset_settings); 
		        AlertDialog lDialog2 = lDialogBuilder.create();
		        // The dialog is stored on the OK button so its listener can dismiss it through
		        // v.getTag(); this must happen before any click, and create() must precede it.
		        offset_settings.findViewById(R.id.save_ok).setTag(lDialog2);	 
	            lDialog2.show(); 				
			}	
		});
		
		// Lists six calculation methods. The chosen index 0-5 is stored directly as "calc" and its
		// label is shown in calc_method. No request is sent until apply or save.
		SummaryLayer.findViewById(R.id.id_label1).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String[] mStrings = new String[]{"Auto","MWL",
						"ISNA", "Egyption GAS",
						"Umm al-Qura","University at Karachi"
						};
				int layoutID = android.R.layout.select_dialog_item;
				ArrayAdapter adapter = new ArrayAdapter<String>(context, layoutID, mStrings);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Calculation Method");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int item) {
						JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
						
						try {
							if (item==0)
							{	
								jso.put("calc", 0);//auto 				
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("Auto");
							}	
							else if(item==1)
							{
								jso.put("calc", 1);//mwl
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("MWL");
							}	
							else if(item==2)
							{
								jso.put("calc", 2);//isna
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("ISNA");
							}	
							else if(item==3)
							{
								jso.put("calc", 3);//egyption
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("Egyption GAS");
							}	
							else if(item==4)
							{
								jso.put("calc", 4);//makkah
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("Umm al-Qura");
							}	
							else if(item==5)
							{
								jso.put("calc", 5);//karachi
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.calc_method));
								edit.setText("University at Karachi");
							}						
						} catch (JSONException e) {
						}	
						
					}
				});
				builder.create().show(); 
										
			}
		});	
		
		// Index 0 stores Juristic 1.0 (Shafie/Hambali) and index 1 stores 2.0 (Hanafi), as doubles
		// matching the default set in get_world_solat.
		SummaryLayer.findViewById(R.id.id_label2).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String[] mStrings = new String[]{"Shafie/Hambali", "Hanafi"};
				int layoutID = android.R.layout.select_dialog_item;
				ArrayAdapter adapter = new ArrayAdapter<String>(context, layoutID, mStrings);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Juristic");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int item) {
						JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
						
						if (item==0)
						{					
							try {
								jso.put("Juristic", 1.0);//shaffie
							} catch (JSONException e) {
							}	
							TextView edit = ((TextView)SummaryLayer.findViewById(R.id.juristic));
							edit.setText("Shafie/Hambali");
						}	
						else if(item==1)
						{
							try {
								jso.put("Juristic", 2.0);//hanafi
							} catch (JSONException e) {
							}	
							TextView edit = ((TextView)SummaryLayer.findViewById(R.id.juristic));
							edit.setText("Hanafi");
						}	
					}
				});
				builder.create().show(); 
										
			}
		});
		
		// The list order is +60, 0, -60, so item 0 stores daylight 60 and item 2 stores -60; the
		// shown value mirrors the stored number.
		SummaryLayer.findViewById(R.id.id_label3).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String[] mStrings = new String[]{"+60", "0","-60"};
				int layoutID = android.R.layout.select_dialog_item;
				ArrayAdapter adapter = new ArrayAdapter<String>(context, layoutID, mStrings);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Daylight Saving");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {				
					public void onClick(DialogInterface dialog, int item) {
						JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
						
						try {
							if (item==0)
							{							
									jso.put("daylight", 60);
									TextView edit = ((TextView)SummaryLayer.findViewById(R.id.day_light_saving));
									edit.setText(String.valueOf(60));
								
							}
							else if(item==1)
							{
								jso.put("daylight", 0);
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.day_light_saving));
								edit.setText(String.valueOf(0));
							}
							else if(item==2)
							{
								jso.put("daylight", -60);
								TextView edit = ((TextView)SummaryLayer.findViewById(R.id.day_light_saving));
								edit.setText(String.valueOf(-60));
							}
						} catch (JSONException e) {
						}	
						
					}
				});
				builder.create().show(); 
										
			}
		});

		// Asks whether the current settings should be saved as country-based or local, then sends
		// WORLD_SOLAT_TIME with save=1. This button is hidden below for users with an empty
		// userid.
		SummaryLayer.findViewById(R.id.id_save).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				CharSequence[] items = {" Country based ", " Local based (50km radius)"};
			    int checked=-1;
			    AlertDialog.Builder lDialogBuilder = new AlertDialog.Builder(context); 				
		        lDialogBuilder.setTitle("Pesonal Localized Setting");
		        lDialogBuilder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {		        
		            public void onClick(DialogInterface dialog, int item) {
			        	JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
			        	
			        	try {
								if (item==0)
								{					
									// "country" 1 marks a country-based save and 0 a local one.
									// Both branches also set save=1 and manual mode before the
									// request.
									jso.put("country", 1);//1 means country base
									jso.put("save", 1);//set to server
									jso.put("set", 1);//set to manual setting
									
									if (TitleView!= null)
										TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
									
									// Scrolls to the top and disables every summary control, so no
									// settings change while the request runs; a set==1 response
									// row re-enables them.
									myScrollView.smoothScrollTo(0, 0);
						    		((Button) SummaryLayer.findViewById(R.id.id_label1)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_label2)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_label3)).setEnabled(false);
						    		((EditText)SummaryLayer.findViewById(R.id.gmt)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_offset)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_apply)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_save)).setEnabled(false);
									// getUrl reads everything from the summary tag, so no object
									// is passed here.
									do_server_action(WORLD_SOLAT_TIME, null ,null);//regardless of json object to process by default means summary set
								}
								else if(item==1)
								{
									jso.put("country", 0);//local base
									jso.put("save", 1);//set to server
									jso.put("set", 1);//set to manual setting
									
									if (TitleView!= null)
										TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
									
									myScrollView.smoothScrollTo(0, 0);
						    		((Button) SummaryLayer.findViewById(R.id.id_label1)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_label2)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_label3)).setEnabled(false);
						    		((EditText)SummaryLayer.findViewById(R.id.gmt)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_offset)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_apply)).setEnabled(false);
						    		((Button) SummaryLayer.findViewById(R.id.id_save)).setEnabled(false);
									do_server_action(WORLD_SOLAT_TIME, null ,null);//regardless of json object to process by default means summary set
								}
								// Closes the chooser for both choices; any other item index only
								// closes it.
								lDialog.dismiss();
			        	} catch (JSONException e) {
				        }	
		            }
		        });
 
		        // Assigned before show(), so lDialog refers to this dialog by the time any item
		        // can be clicked.
		        lDialog = lDialogBuilder.create();	                
		        lDialog.show(); 				
			}
		});
		
		// Parses the GMT field, range-checks it, stores it with manual mode, then disables the
		// controls and requests fresh times.
		SummaryLayer.findViewById(R.id.id_apply).setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
	        	JSONObject jso = (JSONObject) SummaryLayer.getTag();//get json object
	        	
	        	try {
					
		        	// A comma decimal is accepted by swapping it for a dot, so "7,5" becomes 7.5.
		        	// This also covers the locale-formatted "%6.02f" text written by InsertItems;
		        	// Double.valueOf ignores its leading spaces.
		        	Double gmt = Double.valueOf(((EditText)SummaryLayer.findViewById(R.id.gmt)).getText().toString().replace(',', '.'));
				     	boolean ok = true;
					// Accepts -12 to 12 inclusive; for example 12.5 is rejected with the same
					// message as unparseable text.
					if ((gmt<-12))
			        	ok = false;
					if (gmt > 12)
						ok = false;
						
					if (!ok) 
						showMsg("GMT offset out of range!");
					else
					{	
						jso.put("gmt", gmt);
						// Applying GMT switches set to 1, so the request is sent in manual mode
						// even if the user never opened another dialog.
						jso.put("set", 1);//set to manual setting

						if (TitleView!= null)
							TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
						
						myScrollView.smoothScrollTo(0, 0);
						((Button) SummaryLayer.findViewById(R.id.id_label1)).setEnabled(false);
			    		((Button) SummaryLayer.findViewById(R.id.id_label2)).setEnabled(false);
			    		((Button) SummaryLayer.findViewById(R.id.id_label3)).setEnabled(false);
			    		((EditText)SummaryLayer.findViewById(R.id.gmt)).setEnabled(false);
			    		((Button) SummaryLayer.findViewById(R.id.id_offset)).setEnabled(false);
			    		((Button) SummaryLayer.findViewById(R.id.id_apply)).setEnabled(false);
			    		((Button) SummaryLayer.findViewById(R.id.id_save)).setEnabled(false);
						do_server_action(WORLD_SOLAT_TIME, null ,null);//regardless of json object to process by default means summary set
					}
					
		        } catch (JSONException e) {
		        } catch (NumberFormatException e) {
		        	// Covers empty or non-numeric text; nothing is stored and no request is sent.
		        	showMsg("GMT offset out of range!");
		        }	
			}
		});
		
		// An empty userid cannot save personal settings, so the save entry point is removed
		// instead of just disabled.
		if (userid.length()==0)
		{
			//not allowed to save personal made change
			SummaryLayer.findViewById(R.id.id_save).setVisibility(View.GONE);
		}
		
		// Order of children matters: summary first, then the header row from InsertLayerDay, then
		// day rows appended as responses arrive.
		rl.addView(SummaryLayer);
  	
		InsertLayerDay();
			
	  	// Must come after SummaryLayer has its tag, because getUrl reads the settings from it to
	  	// build the query.
	  	do_server_action(WORLD_SOLAT_TIME, null ,null);
	}
	
	/**
	 * Builds the URL and sets querystr and post_method for one function id. WORLD_SOLAT_TIME sends
	 * location plus every setting in the summary tag and clears the save flag. GET_PERSONALIZE_SET
	 * needs a non-empty userid. REMOVE_PERSONALIZE_SET takes the id from the tag of the row passed
	 * as obj.
	 */
	@Override
	protected String getUrl(int in_function_id,View obj) {
		String strUrl=null;
		// Defaults to POST; the WORLD_SOLAT_TIME branch switches this to false further down.
		post_method=true;
	  	switch(in_function_id)
	  	{
	  	  	case WORLD_SOLAT_TIME:
	  	  	{  	  		
	  	  		JSONObject jso = (JSONObject)SummaryLayer.getTag();//get json object
	  	  		strUrl = search_svr+site+"/sc_functions.php";
	  	  		
	  	  		// userid and countrycode are appended as given, while countryname, date and
	  	  		// locality go through URLEncoder.
	  	  		querystr = "function_id="+String.valueOf(WORLD_SOLAT_TIME)+"&userid="+userid;

				querystr+= "&lat="+String.valueOf(lat)+"&lng="+String.valueOf(lng);
  	  			querystr += "&countrycode="+countrycode;
  	  			try {
  	  				querystr += "&countryname="+URLEncoder.encode(countryname, "UTF-8");
  	  			} catch (UnsupportedEncodingException e) {
  	  			}
  	  			  	  			  	  		
  	  			// Each value is the tag's current entry rendered by optString, so a key never set
  	  			// would be sent as an empty value.
  	  			querystr += "&SubuhOffsetMinute="+jso.optString("SubuhOffsetMinute");
  	  			querystr += "&SyurukOffsetMinute="+jso.optString("SyurukOffsetMinute");
  	  			querystr += "&DhuhaOffsetMinute="+jso.optString("DhuhaOffsetMinute");
  	  			querystr += "&ZohorOffsetMinute="+jso.optString("ZohorOffsetMinute");
  	  			querystr += "&JummuahOffsetMinute="+jso.optString("JummuahOffsetMinute");
  	  			querystr += "&AsarOffsetMinute="+jso.optString("AsarOffsetMinute");
  	  			querystr += "&MaghribOffsetMinute="+jso.optString("MaghribOffsetMinute");
  	  			querystr += "&IsyakOffsetMinute="+jso.optString("IsyakOffsetMinute");
  	  			querystr += "&Juristic="+jso.optString("Juristic");
  	  			querystr += "&daylight="+jso.optString("daylight");
  	  			querystr += "&calc="+jso.optString("calc");
  	  			querystr += "&gmt="+jso.optString("gmt");
  	  			querystr += "&set="+jso.optString("set");  	  			
  	  			querystr += "&save="+jso.optString("save");  	  			
  	  			querystr += "&country="+jso.optString("country");  	  			
  	  						
  	  			try
  	  			{
  	  				// Cleared after the query string has captured save=1, so only this request
  	  				// asks the server to store the settings; later reloads send save=0.
  	  				jso.put("save", 0);//reset save flag
  	  			} catch (JSONException e) {
  	  			}	
  	  			
  	  			post_method=false;
	  			try {
	  				// UTF-8 is always supported on Java, so the catch is not expected to run and
	  				// tarikh and locality are always appended.
	  				String encodeTarikh = URLEncoder.encode(date, "UTF-8");
		  			querystr += "&tarikh="+encodeTarikh; 		  			
	  				String encodeLocality = URLEncoder.encode(locality, "UTF-8");
	  				querystr += "&locality="+encodeLocality; 		  			
	  			} catch (UnsupportedEncodingException e) {
	  			}
  		  		
  	  		break;
  	  	}
	  	case GET_PERSONALIZE_SET:
	  	{	  		
	    	post_method=true;	
	    	// With an empty userid, strUrl stays null and querystr is left unchanged by this
	    	// branch.
	    	if (userid.length()>0)
	    	{
				strUrl = nearby_svr+site+"/sc_functions.php";
	    		querystr = "function_id="+String.valueOf(GET_PERSONALIZE_SET)+"&userid="+userid;	    					   
	    	}
	  		  	  		
	  		break;
	  	}
	  	case REMOVE_PERSONALIZE_SET:
	  	{	  		
	    	  post_method=true;	    	  
	    	  // obj is the personalised row view, whose tag is the JSON passed to
	    	  // InsertPersonalizeLayer; its "id" selects what to remove.
	    	  JSONObject jso = (JSONObject)obj.getTag();
	    	  strUrl = nearby_svr+site+"/sc_functions.php";
	    		querystr = "function_id="+String.valueOf(REMOVE_PERSONALIZE_SET)+"&id="+jso.optString("id");
	  		  	  		
	  		break;
	  	}
	
	  		}
	  	  	
		return strUrl;
	}
	
	/**
	 * True only before the first load, while no load is in progress, and once a location exists;
	 * firstLoad relies on the last condition.
	 */
	@Override
	protected boolean firstload_cond()
	{
		boolean cond = false;
		if (bfirst_loaded==false && bloading==false  && mCurrentLocation!=null)
			cond = true;
		return cond;
	}
	
	public View InsertTitle()
	{
		return super.InsertTitle();
	}
	
	/**
	 * Appends one time cell from layout timeui2 to the layer_id container of ll and fixes its
	 * width to xwidth; the new cell is returned so the caller can fill it.
	 */
	View InsertDay(View ll, boolean bcount)
	{	 
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.timeui2, null); 
		((LinearLayout)ll.findViewById(R.id.layer_id)).addView(inflatedView);
		((LinearLayout)inflatedView.findViewById(R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(xwidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		return inflatedView;
		
	}
	
	/**
	 * Builds one day row: a date cell, then seven time cells (Imsak, Subuh, Syuruk, Zohor, Asar,
	 * Maghrib, Isyak), in the same order as the InsertLayerDay header. Any existing row with the
	 * same tarikh is removed first, so a repeated date replaces its row. The caller attaches the
	 * row.
	 */
	protected View InsertSolatTime(JSONObject solatjso) {

	    //remove an existing row for the same date
	    for (int i = 0; i < rl.getChildCount();  i++)
	    {
	    	// Only children whose tag is a JSON object with a "tarikh" key are compared, so the
	    	// summary panel (its tag has no tarikh) is never removed here.
	    	JSONObject jso =(JSONObject)rl.getChildAt(i).getTag();
	    	if (jso!=null)
	    	{
	    	  if (jso.has("tarikh"))
	    	  {
	    		  if (jso.optString("tarikh").equals(solatjso.optString("tarikh")))
	    		  {	    			  
	    			  // Stops after the first match, so at most one earlier row is replaced per
	    			  // call.
	    			  rl.removeViewAt(i);	  
	    			  break;
	    		  }
	    	  }	    	  
	    	}
	    }
		    
	    // Missing keys give empty strings, so a partial response still builds a full row with
	    // blank cells.
	    String imsak = solatjso.optString("Imsak");
	    String subuh=solatjso.optString("Subuh");
	    String syuruk=solatjso.optString("Syuruk");
	    String zohor =solatjso.optString("Zohor");
	    String asar =solatjso.optString("Asar");
	    String maghrib =solatjso.optString("Maghrib");
	    String isyak =solatjso.optString("Isyak");
	    	    
	    View itemUI=null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemUI = inflater.inflate(R.layout.layerui, null);
			
		TextView textView;
		
		LinearLayout l;
		// The date cell uses the dateui2 layout and a green background; the time cells use timeui2
		// with a blue background.
		View ItemUINew = InsertDateLabel(itemUI,false);
		l = (LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		l.setBackgroundColor(Color.rgb(0, 255, 0));
		textView = ((TextView)ItemUINew.findViewById(R.id.time_id));
		textView.setText(solatjso.optString("tarikh"));
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(imsak);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
     	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(subuh);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
    	
    	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(syuruk);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
    	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(zohor);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
    	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(asar);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
    	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(maghrib);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
    	
    	ItemUINew = InsertDay(itemUI,false);
    	textView = ((TextView)ItemUINew.findViewById(R.id.from_id));
		textView.setText(isyak);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		l=(LinearLayout)ItemUINew.findViewById(R.id.layoutday1);
		
		l.setBackgroundColor(Color.rgb(0, 192, 255));
		
		// Returned without being attached; InsertItems tags it and adds it to rl.
		return itemUI;	
	}
	
	/**
	 * Same as InsertDay but inflates dateui, used for the header cells.
	 */
	View InsertDate(View ll, boolean bcount)
	{	 
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dateui, null); 
		((LinearLayout)ll.findViewById(R.id.layer_id)).addView(inflatedView);
		((LinearLayout)inflatedView.findViewById(R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(xwidth, LinearLayout.LayoutParams.WRAP_CONTENT));
				
		return inflatedView;
		
	}
	
	/**
	 * Same as InsertDay but inflates dateui2, used for the date cell at the start of each day row.
	 */
	View InsertDateLabel(View ll, boolean bcount)
	{	 
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.dateui2, null); 
		((LinearLayout)ll.findViewById(R.id.layer_id)).addView(inflatedView);
		((LinearLayout)inflatedView.findViewById(R.id.layoutday)).setLayoutParams(new LinearLayout.LayoutParams(xwidth, LinearLayout.LayoutParams.WRAP_CONTENT));
				
		return inflatedView;
		
	}
	
	/**
	 * Builds the column header row with eight labels in the order used by InsertSolatTime's cells
	 * and appends it directly to rl.
	 */
	View InsertLayerDay()
	{	
		View itemUI=null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemUI = inflater.inflate(R.layout.layerui, null);
		
		TextView textView;
			textView = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
		textView.setText("DATE");
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		
			TextView textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("IMSAK");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
                   
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("SUBUH");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("SYURUK");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("ZOHOR");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("ASAR");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("MAGHRIB");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
			
			textView2 = ((TextView)InsertDate(itemUI,false).findViewById(R.id.from_id));
			textView2.setText("ISYAK");
			textView2.setGravity(Gravity.CENTER_HORIZONTAL);
		
		rl.addView(itemUI);
		
		return itemUI;	
	}
	
	/**
	 * Shows one stored personalised set as a row with remove and select buttons. If a set==2 row
	 * with the same id is already present, only its tag is replaced and no new row is added. New
	 * rows go at index 1 when rl has children, otherwise index 0.
	 */
	void InsertPersonalizeLayer(JSONObject jso)
	{	
		//check if already there update by setting tag info
	    for (int i = 0; i < rl.getChildCount();  i++)
	    {
	    	JSONObject tag =(JSONObject)rl.getChildAt(i).getTag();
	    	if (tag!=null)
	    	{
	    		if (tag.has("set"))
	    		{
		    		// Matching needs set==2 in the existing row's tag, so rows built from JSON
		    		// without "set" 2 are never found and refreshed here.
		    		int set = tag.optInt("set");
		    		if (set==2)
		    		{
		    			if (jso.optInt("id")==tag.optInt("id"))
		    			{
		    				rl.getChildAt(i).setTag(jso);
		    				return;
		    			}
		    		}
	    		}
	    	}
	    }
		
		View itemUI;
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemUI = inflater.inflate(R.layout.personalize_layout, null); 
		try {
			
			itemUI.setTag(jso);
			
				// "method" 1 labels the row country-based and shows only the country name; any
				// other value shows "locality, countryname". If "method", "countryname" or
				// "locality" is missing, the JSONException skips the remaining setup, but the row
				// is still added below.
				if (jso.getInt("method")==1)
					((TextView)itemUI.findViewById(R.id.setting_type)).setText("Country based Personal Setting");
				else
					((TextView)itemUI.findViewById(R.id.setting_type)).setText("Local based Personal Setting");				
			if (jso.getInt("method")==1)
				((TextView)itemUI.findViewById(R.id.countryname)).setText(jso.getString("countryname"));
			else
				((TextView)itemUI.findViewById(R.id.countryname)).setText(jso.getString("locality")+", "+jso.getString("countryname"));				
			((TextView)itemUI.findViewById(R.id.countrycode)).setText(jso.optString("countrycode"));
			// Each button carries the row view as its tag, so its listener finds the row and the
			// row's JSON without capturing variables.
			itemUI.findViewById(R.id.remove_id).setTag(itemUI);//pass view 
			itemUI.findViewById(R.id.remove_id).setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					View obj = (View)v.getTag();
					if (TitleView!= null)
						TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
					// The row view is passed as obj; getUrl reads its id, and InsertItems removes
					// exactly this view when the response arrives.
					do_server_action(REMOVE_PERSONALIZE_SET, obj ,null);
				}
			});			
			itemUI.findViewById(R.id.select_id).setTag(itemUI);//pass view 
			// Loads this personalised set: copies its location into the fields getUrl sends,
			// switches it to manual mode with no save, and rebuilds the screen with the set as the
			// settings object.
			itemUI.findViewById(R.id.select_id).setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					View obj = (View)v.getTag();
			        JSONObject jso = (JSONObject)obj.getTag();//get json object
		        	try {
						jso.put("set", 1);//manual setting
						jso.put("save", 0);
						// The server stores the method under "calc_method", while the request
						// expects "calc", so the value is copied across; missing gives 0 (auto).
						jso.put("calc", jso.optInt("calc_method"));
						jso.put("country", 0);
						locality = jso.optString("locality");
						countrycode = jso.optString("countrycode");
						countryname = jso.optString("countryname");
						lat = jso.optDouble("lat");
						lng = jso.optDouble("lng");
						// Location fields must be set before this call, because its request reads
						// lat, lng, countrycode, countryname and locality when the query is built.
						get_world_solat(jso);
		        	} catch (JSONException e) {
		        	}	
				}
			});
		} catch (JSONException e) {
		}	
		if (rl.getChildCount()>0)
			rl.addView(itemUI,1);
		else
			rl.addView(itemUI,0);
	}
	
	/**
	 * Handles one response row at index k. WORLD_SOLAT_TIME rows are routed by "set": 2 becomes a
	 * personalised row, 1 updates the summary panel and settings tag, anything else becomes a day
	 * row. GET_PERSONALIZE_SET rows all become personalised rows. REMOVE_PERSONALIZE_SET removes
	 * the view that was passed as obj.
	 */
	@Override
	protected void InsertItems(int in_function_id,final View obj, final JSONArray jsonArray,final int k) {
		JSONObject jso;
	
	  	switch(in_function_id)
	  	{
	  	case WORLD_SOLAT_TIME:
	  	{
  	  		try 
      		{	
  	  					jso = jsonArray.getJSONObject(k);
  	  			
  	  					// optInt returns 0 when "set" is missing, so rows without it are treated
  	  					// as day rows.
  	  					int set = jso.optInt("set");
  	  					if (set==2)
  	  					{
  	  						InsertPersonalizeLayer(jsonArray.getJSONObject(k));//set to 2 means personalize
  	  					}
  	  					else if (set==1)//summary insert
  	  					{
  	  						
		  	  				boolean show_local;
		  	  		  		show_local = countrycode.equals("MY");
		  	  		  		if (countrycode.equals("BN"))
		  	  		  			show_local=true;
		  	  		  		if (countrycode.equals("SG"))
		  	  		  			show_local=true;
		  	  		  		
		  	  		  		// For MY, BN and SG, only offset, apply and save are re-enabled; other
		  	  		  		// countries also get method, juristic, daylight and GMT controls.
		  	  		  		if (!show_local)
		  	  		  		{	
		  	  		  			((Button)SummaryLayer.findViewById(R.id.id_label1)).setEnabled(true);
		  	  		  			((Button)SummaryLayer.findViewById(R.id.id_label2)).setEnabled(true);
		  	  		  			((Button)SummaryLayer.findViewById(R.id.id_label3)).setEnabled(true);
		  	  		  			((EditText)SummaryLayer.findViewById(R.id.gmt)).setEnabled(true);
		  	  		  		}
		  	  		  		
		  	  		  		((Button) SummaryLayer.findViewById(R.id.id_offset)).setEnabled(true);
					    	((Button) SummaryLayer.findViewById(R.id.id_apply)).setEnabled(true);
					    	((Button) SummaryLayer.findViewById(R.id.id_save)).setEnabled(true);
					    	
	
					    	// Only keys present in the response overwrite the tag, so values the
					    	// server omits keep their local settings. The server's "juris" is
					    	// stored as a string under "Juristic".
					    	JSONObject tag = (JSONObject)SummaryLayer.getTag();
	  	  					if (jso.has("SubuhOffsetMinute"))
	  	  						tag.put("SubuhOffsetMinute", jso.optInt("SubuhOffsetMinute"));
	  	  					if (jso.has("SyurukOffsetMinute"))
	  	  						tag.put("SyurukOffsetMinute", jso.optInt("SyurukOffsetMinute"));
	  	  					if (jso.has("DhuhaOffsetMinute"))
	  	  						tag.put("DhuhaOffsetMinute", jso.optInt("DhuhaOffsetMinute"));
	  	  					if (jso.has("ZohorOffsetMinute"))
	  	  						tag.put("ZohorOffsetMinute", jso.optInt("ZohorOffsetMinute"));
	  	  					if (jso.has("AsarOffsetMinute"))
	  	  						tag.put("AsarOffsetMinute", jso.optInt("AsarOffsetMinute"));
	  	  					if (jso.has("MaghribOffsetMinute"))
	  	  						tag.put("MaghribOffsetMinute", jso.optInt("MaghribOffsetMinute"));
	  	  					if (jso.has("IsyakOffsetMinute"))
	  	  						tag.put("IsyakOffsetMinute", jso.optInt("IsyakOffsetMinute"));
					    	
	  	  					if (jso.has("calc"))
	  	  						tag.put("calc", jso.optInt("calc"));
	    		    	
	  	  					if (jso.has("juris"))
	  	  						tag.put("Juristic", jso.optString("juris"));
	    		    	
	  	  					if (jso.has("daylight"))
	  	  						tag.put("daylight", jso.optInt("daylight"));

	  	  					if (jso.has("gmt"))
	  	  						tag.put("gmt", jso.optInt("gmt"));

	  	  	  		
			  	  		// The GMT field first gets a longitude estimate; a "gmt" value in the
			  	  		// response replaces it further down.
			  	  		double zone = estimate_time_zone_offset(lng);	    		    	
			  	  		double latitudeD = Math.floor(lat);
			  	  		// Degrees and minutes are floored; for example lat 3.139 gives 3 degrees
			  	  		// and floor(0.139 x 60) = 8 minutes, shown as "3° 8'". A server "lat_lng"
			  	  		// value later replaces this text.
			  	  		double latitudeM = Math.floor((lat - latitudeD) * 60);
			  	  		double latitudeS = Math.floor(((lat - latitudeD) * 60 - latitudeM) * 60);
			  	  		String latlng = "Latitude: "+String.valueOf((int)latitudeD)+"\u00B0 "+String.valueOf((int)latitudeM)+"'";
			  	  		double longitudeD = Math.floor(lng);
			  	  		double longitudeM = Math.floor((lng - longitudeD) * 60);
			  	  		double longitudeS = Math.floor(((lng - longitudeD) * 60 - longitudeM) * 60);
			  	  		latlng += ", Longitude: "+String.valueOf((int)longitudeD)+"\u00B0 "+String.valueOf((int)longitudeM)+"'";
	    		    	
			  	  		((TextView)SummaryLayer.findViewById(R.id.lat_lng)).setText(latlng);
			  	  		
			  	  		((EditText)SummaryLayer.findViewById(R.id.gmt)).setText(String.format("%6.02f", zone));
	    		    					  			
	  	  					if (jso.has("countryname"))
	  	  						((TextView)SummaryLayer.findViewById(R.id.countryname)).setText(jso.optString("countryname"));
	  	  				
	  	  					if (jso.has("countrycode"))
	  	  						((TextView)SummaryLayer.findViewById(R.id.country_code)).setText(jso.optString("countrycode"));
	  	  				
	  	  					if (jso.has("locality"))
	  	  						((TextView)SummaryLayer.findViewById(R.id.locality)).setText(jso.optString("locality"));
	  	  					
	  	  					// Written after the estimate so the server value wins in both the
	  	  					// field and the tag; the tag's gmt becomes a double here, replacing
	  	  					// the int stored a few lines above.
	  	  					if (jso.has("gmt"))
	  	  					{	
	  	  						((EditText)SummaryLayer.findViewById(R.id.gmt)).setText(jso.optString("gmt"));
	  	  						tag.put("gmt",jso.optDouble("gmt"));
	  	  					}
	  	  					
	  	  					if (jso.has("calc_method"))
		  						((TextView)SummaryLayer.findViewById(R.id.calc_method)).setText(jso.optString("calc_method"));	  	  			
	  	  					if (jso.has("juristic"))
		  						((TextView)SummaryLayer.findViewById(R.id.juristic)).setText(jso.optString("juristic"));
	  	  					
	  	  					if (jso.has("zone"))
		  						((TextView)SummaryLayer.findViewById(R.id.id_zone)).setText(jso.optString("zone"));
	  	  					
	  	  					if (jso.has("info"))
		  						((TextView)SummaryLayer.findViewById(R.id.info)).setText(jso.optString("info"));
	  	  					
	  	  					if (jso.has("daylight"))
		  						((TextView)SummaryLayer.findViewById(R.id.day_light_saving)).setText(jso.optString("daylight"));
	  	  					
	  	  					if (jso.has("lat_lng"))
		  						((TextView)SummaryLayer.findViewById(R.id.lat_lng)).setText(jso.optString("lat_lng"));
	  	  					
	  	  					// A summary row may carry a saved personalised set, which is shown
	  	  					// through the same dedup-by-id path as set==2 rows.
	  	  					if (jso.has("meta_value"))
	  	  					{
		  	  					JSONObject jsonMeta = jso.getJSONObject("meta_value");
		  	  					if (jsonMeta!= null)
		  	  						InsertPersonalizeLayer(jsonMeta);
	  	  					}	  	  					
  	  					
  	    		    	}
  	  					else
  	  					{
		  	  				// The row JSON becomes the view's tag, with "list" 1 added, which
		  	  				// later lets InsertSolatTime find and replace the row by tarikh.
		  	  				View v = InsertSolatTime(jso);
		  	  				if (v!= null) {	  
		  	  					jso.put("list", 1);
			  	  				v.setTag(jso);
			  	  				rl.addView(v);
		  	  				}
  	  					}
  	    		    	
      		}
			catch (JSONException e) {
			}	
  	  		break;
  	  	}
	  	// Each returned set becomes a personalised row through InsertPersonalizeLayer.
	  	case GET_PERSONALIZE_SET:
	  	{
	  		try {
	  			jso = jsonArray.getJSONObject(k);//Get json object at k
	  			InsertPersonalizeLayer(jso);
	  			
			} catch (JSONException e) {
			}	
	  		break;
	  	}
	  	// obj is the row passed to do_server_action from the remove button; the response content
	  	// is not inspected.
	  	case REMOVE_PERSONALIZE_SET:
	  	{
	  		rl.removeView(obj);
	  		break;
	  	}  
	
	  }
		
	}	

	/**
	 * Hides the title progress indicator after every request, including failed ones, before the
	 * base handling runs.
	 */
	@Override	
	protected void onPostAction(int in_function_id,final View obj,
			boolean connection_error) 
	{
		if (TitleView!= null)
		{	
			TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		}			
		super.onPostAction(in_function_id, obj,connection_error);
		
	}	
	
	/**
	 * Treats 360 degrees of longitude as 24 hours, so it returns hours; for example 101.7 degrees
	 * gives 101.7 x 24 / 360 = 6.78.
	 */
	public double estimate_time_zone_offset(double longitude)
	{
		double zone = longitude*24/360;		
		return zone;
	}
	
	/**
	 * Returns the field's integer value. Leading or trailing spaces, decimals or empty text throw
	 * inside Integer.valueOf and are caught.
	 */
	private int parseOffset(EditText edit)
	{
		try {
			return Integer.valueOf(edit.getText().toString());
		} catch (NumberFormatException e) {
			// Integer.MIN_VALUE is below every lower bound in the offset checks, so bad input
			// always triggers that prayer's range message.
			return Integer.MIN_VALUE;//reported as out of range
		}
	}
		
}
