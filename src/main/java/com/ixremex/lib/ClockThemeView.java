/*
 * Shows a scrolling list of clock themes from one of two sources: command 160 pages fetched from
 * the server, or rows stored locally under meta_id local_clock_theme when the design tab is
 * active. InsertLayer turns each item's JSON into a row view, and it stores that JSON as the
 * view's tag. The update_view methods and the button listeners later read that tag back. Paging
 * goes through id_2, which onPreprocess updates and getUrl sends as idd. save_signage_clock_theme
 * prepares querystr and cmd_id, which getUrl and onPostAction then rely on for command 164.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockThemeView extends baseScroller{
	
	protected String site = "apps" ;
	public boolean started = true;
	public String venueid = "";	
	/**
	 * Id of the most recent server item seen by onPreprocess, sent as idd in the next command 160
	 * query. While it is zero, onReachBottom picks mode 0; otherwise it picks mode 2.
	 */
	private int id_2 = 0;
	/**
	 * True while a theme download is running; the download button refuses to start another, and
	 * update_view_stop clears it.
	 */
	public boolean downloading = false;
	
	public View ThemeTypeView=null;
	
	/**
	 * True when the design tab lists local rows, which makes the reach handlers use list_type 0
	 * instead of 160.
	 */
	public boolean design_mode = false;
	
	public String meta_value = "";
	
	public DatabaseHandler mOpenHelper = null;
	
	/**
	 * Id passed to the last save_signage_clock_theme call, echoed back in the message sent when
	 * command 164 completes.
	 */
	protected int cmd_id = 0;
	
	protected String nearby_svr;

	/**
	 * Starts on the server theme list (init_cmd 160) and takes the database helper from the
	 * application, which is shared by both tabs and the delete button.
	 */
	public ClockThemeView(final Context context, View movieView, String auserid, String nearby_svr) {
		super(context, movieView, (MyScrollView)movieView.findViewById(R.id.fragment_scroll_id), (LinearLayout) movieView.findViewById(R.id.big_frame), auserid , "id", true, true, true);
		top_scroll = false;
		hide_title = false;
		init_cmd = 160;
		this.nearby_svr = nearby_svr;
		
		mOpenHelper = BravivexApplication.getHelper(context);
		
	}

	/**
	 * Builds the header, a loading view with the two-tab theme selection bar added. Each tab
	 * clears the list, resets id_2 and swaps the green highlight before loading its source.
	 */
	public View InsertTitle(){
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View TitleView = inflater.inflate(com.bravivex.lib.R.layout.loading, null);
		
		LinearLayout monthlayout = (LinearLayout) TitleView.findViewById(com.bravivex.lib.R.id.layoutday);
		
		LinearLayout.LayoutParams tlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		monthlayout.setLayoutParams(tlParams);
		
		LinearLayout layout = (LinearLayout)TitleView.findViewById(R.id.event_list_buttons0);
		
		ThemeTypeView = inflater.inflate(R.layout.theme_selection, null);
		
		
		// Resetting id_2 to zero makes the next command 160 request start from idd=0 rather than
		// continuing the previous page.
		ThemeTypeView.findViewById(R.id.id_themes).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Clear();
				id_2 = 0;
				design_mode = false;
				
				init_cmd = 160;
				list_type = init_cmd;
				
				
				
				ThemeTypeView.findViewById(R.id.id_design_theme).setBackgroundResource(R.drawable.button_bg_transparent);
				ThemeTypeView.findViewById(R.id.id_themes).setBackgroundResource(R.color.green);
				do_server_action(160, null, null);
			}
			
		});
		
		// The bloading check stops local rows from being mixed into a list a server request is
		// still filling.
		ThemeTypeView.findViewById(R.id.id_design_theme).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(bloading)
					return;
				Clear();
				
				id_2 = 0;
				design_mode = true;
				init_cmd = 0;
				list_type = init_cmd;
				
				ThemeTypeView.findViewById(R.id.id_design_theme).setBackgroundResource(R.color.green);
				ThemeTypeView.findViewById(R.id.id_themes).setBackgroundResource(R.drawable.button_bg_transparent);
				
				//show themes
				SQLiteDatabase mydata = mOpenHelper.getReadableDB(); 
				// Each stored design becomes one list item, in id order.
				Cursor cursor = mydata.rawQuery("Select * from meta_data where meta_id='local_clock_theme' order by id", null);
				if (cursor.moveToFirst()) {					
					do
					{
						int column = cursor.getColumnIndex ("meta_key");
						// Inside do-while, continue still reaches moveToNext, so a row without
						// meta_key is skipped, not reread.
						if(column < 0)
							continue;
						String meta_key = cursor.getString (column);						
						
						// Local rows get the same JSON shape as server items but without a
						// downloads key, so InsertLayer gives them the design layout with a delete
						// button.
						JSONObject jobj = new JSONObject();
						String ds_meta_value = "{}";
						column = cursor.getColumnIndex ("meta_value");
						if(column >= 0)
							ds_meta_value = cursor.getString (column);
						
						try {
							column = cursor.getColumnIndex ("id");
							jobj.put("id",(column >= 0)?cursor.getString (column):"0");
							jobj.put("meta_id", "local_clock_theme");
							jobj.put("meta_key", meta_key);
							jobj.put("meta_value", ds_meta_value);	

							View v=InsertLayer(160, jobj);
							// When a bottom view exists it is the last child, so each item is
							// inserted just before it; a null view is dropped.
							if(v != null)
							if(BottomView != null)
							{
								if (rl.getChildCount() > 0)
									rl.addView(v, rl.getChildCount()-1);
								else
									rl.addView(v, rl.getChildCount());
							}
							else
								rl.addView(v, rl.getChildCount());
						} catch (JSONException e1) {
							
						}
					}
					while(cursor.moveToNext());
				}
				// No server request runs for local designs, so the header spinner is hidden here
				// instead of in onPostAction.
				ClockThemeView.this.TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
			}
			
		});
		
		layout.addView(ThemeTypeView);
		return TitleView;
	}
	
	/**
	 * Makes the header visible on every check, and allows a first load only when none has
	 * finished, none is running and userid is set.
	 */
	protected boolean firstload_cond()
	{
		if(TitleView != null)
			TitleView.setVisibility(View.VISIBLE);
		
		if(bfirst_loaded || bloading || this.userid == null){
			return false;
		}
		return true;
	}	
	
	/**
	 * Keeps list_type matched to the active tab so further loads query the right source.
	 */
	protected void onReachTop(int cmd)
	{
		if(!design_mode){
			list_type = 160;
		}
		else
		{
			list_type = 0;
		}
	}
	
	protected void onReachBottom(int cmd)
	{

		if(!design_mode){
			list_type = 160;
		}
		else
		{
			list_type = 0;
		}
		
		if(id_2 == 0)
			mode = 0;
		else
			mode = 2;
	}
	
	
	/**
	 * For 160 the header spinner is hidden once a page arrives; for 164 completion is reported
	 * with the id saved in cmd_id.
	 */
	protected void onPostAction(int cmd, final View obj, boolean err){
		switch(cmd)
		{
		case 160:
			if (TitleView != null)
				((TitleView.findViewById(R.id.pbHeaderProgress))).setVisibility(View.GONE);
			break;
			
		case 164:
			
			send_message(cmd, 1, cmd_id, null);
			break;
		}
	}
	
	/**
	 * For a command 160 item, id_2 becomes that item's id, so after a page it holds the last id
	 * for the next idd. Returns true whenever the id parses; on a parse error bfirst is returned
	 * unchanged.
	 */
	protected boolean onPreprocess(int cmd, View obj, JSONObject jobj , boolean bfirst)
	{
		if(cmd == 160)
		{
			try {
				id_2 = jobj.getInt("id");
				if(bfirst == true)	
				{
				}
				else
					bfirst = true;
						
			} catch (JSONException e) {
				
			}
		}
		return bfirst;
	}
	
	/**
	 * Only command 160 builds querystr here; command 164 uses whatever save_signage_clock_theme
	 * left in querystr, so that method must run first.
	 */
	protected String getUrl(int cmd, View obj)
	{
		String url = null;
		switch(cmd)
		{
		case 160:
			url = this.nearby_svr + "actif_functions.php";				
			querystr="id="+String.valueOf(160)+"&userid="+this.userid + "&idd=" + id_2;
			Log.d("gettheme", url + querystr);
			break;
			
		case 164:
			url = this.nearby_svr + site +"/sc_functions.php";
			break;
		}
		return url;
	}
	
	/**
	 * Called when a download ends: restores the download button on the first row whose JSON
	 * filename matches. downloading is cleared even if no row matches.
	 */
	public void update_view_stop(String filename)
	{
		downloading = false;
		for (int j=0;j < rl.getChildCount();j++)
		{
			View v1 = rl.getChildAt(j);
			JSONObject jobj = (JSONObject)v1.getTag();
			if(jobj != null)
			{
				if(jobj.optString("filename").equals(filename))
				{
					v1.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
					v1.findViewById(R.id.download_button).setVisibility(View.VISIBLE);
					break;
				}
			}
		}//for
	}
	
	
	/**
	 * Shows the spinner and hides the button on the first row with a matching filename; marks a
	 * download as running.
	 */
	public void update_view(String filename)
	{
		downloading = true;
		for (int j=0;j < rl.getChildCount();j++)
		{
			View v1 = rl.getChildAt(j);
			JSONObject jobj = (JSONObject)v1.getTag();
			if(jobj != null)
			{
				if(jobj.optString("filename").equals(filename))
				{
					v1.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
					v1.findViewById(R.id.download_button).setVisibility(View.GONE);
					break;
				}
			}
		}//for
	}
	
	/**
	 * Same effect as update_view.
	 */
	public void start_update_view(String filename)
	{
		downloading = true;
		for (int j=0;j < rl.getChildCount();j++)
		{
			View v1 = rl.getChildAt(j);
			JSONObject jobj = (JSONObject)v1.getTag();
			if(jobj != null)
			{
				if(jobj.optString("filename").equals(filename))
				{
					v1.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
					v1.findViewById(R.id.download_button).setVisibility(View.GONE);
					break;
				}
			}
		}//for
	}
	
	/**
	 * Sets cmd_id and querystr before do_server_action because getUrl does not build the 164
	 * query. meta_value is sent as Base64 of its UTF-8 bytes. An encoding error is swallowed, and
	 * then nothing is sent.
	 */
	public void save_signage_clock_theme(String venueid, int id, String meta_value)
    {
        try {
        	
        	
        	cmd_id = id;
        	
        	byte byteArray[] = OBase64.encode(meta_value.getBytes("UTF-8"), 0);
            
            querystr="function_id="+String.valueOf(164)+"&userid="+this.userid + "&cmd_id=" + (int)id + "&venueid=" + venueid;
            String dsstr = new String(byteArray, "UTF-8");
    		querystr += "&meta_value=" + dsstr;

    		this.meta_value = meta_value;
    		
    		// A false return means a request is already running.
    		if(!do_server_action(164, null, null))
           		 showMsg("process busy!");
           	else
           		 showMsg("Wait...");
            
        } catch (UnsupportedEncodingException e) {
        }
    }
	
	
	/**
	 * Builds one list row for command 160 and returns null for other commands. The row's tag is
	 * the item's JSON, which the update_view methods and button listeners read back.
	 */
	@Override
	 public View InsertLayer(int cmd, final JSONObject jsonObj)
	{
		View v = null;
		
 	    if(cmd == 160)
		{
 	    	Log.d("gettheme", "insert layer");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only server items carry downloads, so its presence selects the item layout with
			// download count and submitter. Its absence selects the design layout.
			if(jsonObj.has("downloads")) {
				v = inflater.inflate(R.layout.clock_theme_item, null);
			}
			else{
				v = inflater.inflate(R.layout.clock_theme_design, null);
			}
				
			v.setTag(jsonObj);
			v.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
		
			
			AQuery aq = new AQuery(v);
			if(jsonObj.has("downloads")){
				aq.id(R.id.downloads).text(jsonObj.optString("downloads"));
				aq.id(R.id.submittedby).text("Submitted by:" + jsonObj.optString("nickname"));
				aq.id(R.id.profile_img).image(jsonObj.optString("profile_url" ), true, true, 800, 0, null, -1, Float.MAX_VALUE);
			}
			else{
				// The delete button's tag is its row, so the listener can reach both the view and
				// its JSON.
				v.findViewById(R.id.theme_delete).setTag(v);
				
				v.findViewById(R.id.theme_delete).setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						final View v1 = (View)arg0.getTag();
						
						new AlertDialog.Builder(context)
					    .setTitle("Are you sure?")
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					        // After confirmation the row leaves the list, and the stored design is
					        // deleted from meta_data by the id put into the JSON.
					        public void onClick(DialogInterface dialog, int which) { 
					            // continue with delete
					        	rl.removeView(v1);
								JSONObject jobj = (JSONObject)v1.getTag();				 				
					 			
								SQLiteDatabase mydata = mOpenHelper.getWritableDB();    
					 			mydata.execSQL("Delete from meta_data where id=?", new Object[] { jobj.optString("id") });
					        }
					     })
					    .show();
					}
					
				});
			}
			// meta_value is unserialized with Pherialize into a map. The image comes from icon_url
			// if that key exists, else from file, else from filename, both under clock_theme in
			// the external path.
			if(!jsonObj.optString("meta_value").isEmpty())
			{
				Log.d("meta_value", jsonObj.optString("meta_value"));
					de.ailis.pherialize.MixedArray ma = (de.ailis.pherialize.MixedArray)de.ailis.pherialize.Pherialize.unserialize(jsonObj.optString("meta_value")).toArray();
					
					if(ma != null)
					{
						if(ma.containsKey("icon_url"))
						{
							// If icon_url exists but is null, no image is loaded and the other
							// keys are not tried.
							if(ma.get("icon_url") != null){
							Log.d("d", ma.getString("icon_url"));
							aq.id(R.id.imageviewid).progress(R.id.pbHeaderProgress).image(ma.getString("icon_url"), true, true, 800, 0, null, -1, Float.MAX_VALUE);
							}
						}
						else if(ma.containsKey("file"))
						{
							File state = BravivexApplication.get_external_path();
							String filename = ma.getString("file");
							File file = new File(state, "clock_theme/" + filename);
							aq.id(R.id.imageviewid).progress(R.id.pbHeaderProgress).image(file.getAbsolutePath(), true, true, 800, 0, null, -1, Float.MAX_VALUE);
						}
						else
						{
							File state = BravivexApplication.get_external_path();
							String filename = ma.getString("filename");
							File file = new File(state, "clock_theme/" + filename);
							aq.id(R.id.imageviewid).progress(R.id.pbHeaderProgress).image(file.getAbsolutePath(), true, true, 800, 0, null, -1, Float.MAX_VALUE);
						}
						
						try {
							// Copies filename into the JSON so the update_view methods can match
							// this row by name.
							jsonObj.put("filename", ma.getString("filename"));
						} catch (JSONException e) {
							
						}
					}
				
				// The button's tag is the row, and the row's tag is the JSON, so the click can
				// read both.
				ImageView download_button = (ImageView)v.findViewById(R.id.download_button);
				v.setTag(jsonObj);
				download_button.setTag(v);
				
				download_button.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						 // Allows only one download at a time; otherwise the user is told one is
						 // in progress.
						 if(!downloading){
						 final View v1 = (View) arg0.getTag();
						 final JSONObject jobj = (JSONObject)v1.getTag();
						 if(!jobj.optString("meta_value").isEmpty())
						 {
								 de.ailis.pherialize.MixedArray ma = (de.ailis.pherialize.MixedArray)de.ailis.pherialize.Pherialize.unserialize(jsonObj.optString("meta_value")).toArray();
								if(ma != null)
									if(ma.containsKey("url"))
									{
						                downloading = true;
						                
						                Intent downloadIntent = null;
						                // From API 26 the download runs as a foreground service
						                // using the first class; older versions use the second
						                // class with startService.
						                if (Build.VERSION.SDK_INT >= 26)
						                	downloadIntent = new Intent(context, DownloadQuran.class);
						                else
						                	downloadIntent = new Intent(context, DownloadQuranLollipop.class);
					                	downloadIntent.putExtra("download_type", 1);
					                	downloadIntent.putExtra("userid", userid);
					                	downloadIntent.putExtra("id", jobj.optInt("id"));
						                downloadIntent.putExtra("filename", ma.getString("filename"));
						                downloadIntent.putExtra("meta_value", jobj.optString("meta_value"));
						                downloadIntent.putExtra("url_link", ma.getString("url"));
						                downloadIntent.putExtra("venueid_design", venueid); 
						                if (Build.VERSION.SDK_INT >= 26)
						                	context.startForegroundService(downloadIntent);
						                else
						                	context.startService(downloadIntent);
						                v1.findViewById(R.id.download_button).setVisibility(View.GONE);
						                v1.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
									}
									else
									{
										// Stores the theme under clock_theme/theme_data, then
										// sends message 801.
										mOpenHelper.save_meta_data("clock_theme", "theme_data", jsonObj.optString("meta_value"));
										showMsg("Done!");
										send_message(801, 0, null);
									}							
						 }
						 }
						 else
							 showMsg("Downloading in progress..."); 
					}
	 				
	 			});
			}
		}
		return v;
	}
}
