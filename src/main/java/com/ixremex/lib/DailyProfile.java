/*
 * Fills a genericScroller with date rows and totals for one user from command 81. getUrl gives the
 * endpoint and leaves the parameters in querystr, and onPreprocess keeps the date the server
 * returns so the next request sends it back. InsertLayer builds one row per JSON item; tapping a
 * row stores its date and sends 300 or 301 to mHandler.
 */
package com.ixremex.lib;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyProfile extends genericScroller {

	public String tarikh = "";		//date sent with the request, updated from the server response
	/**
	 * bmonthly and bmonth add the monthly and month flags to the query; bmonth also picks the
	 * message a row tap sends.
	 */
	public boolean bmonthly = false;
	public String click_tarikh = "";
	public boolean bmonth = false;

	public DailyProfile(final Context acontext, final View avg, 
							final String userid2, final String anearby_svr) {

		super( acontext, avg, 
				(MyScrollView)avg.findViewById(R.id.fragment_scroll_id),
				(LinearLayout)avg.findViewById(R.id.big_frame), 
				userid2, anearby_svr);
		// Command 81 is the only one getUrl builds a request for.
		init_cmd = 81;
		
	}
	@Override protected String getUrl(final int acmd, final View obj ) {
		float GMT_offset;
		String url = null;
		String tmp_url = "";
		switch (acmd) {
			case 81:
				TimeZone tz = TimeZone.getDefault();
				// Offset in hours for the current moment, daylight saving included, e.g. 19800000
				// ms gives 5.5.
				GMT_offset = tz.getOffset(new Date().getTime())/3600000f;
				
				tmp_url = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id="+String.valueOf(81) + "&userid=" + userid +"&gmt_offset="+String.valueOf(GMT_offset)+"&mode="+String.valueOf(mode) +"&tarikh="+tarikh;
				url = tmp_url;
				if (bmonth) {
					querystr += "&month=1";
				} else {
					querystr += "&month=0";
				}
	    		if (bmonthly) {
	    			querystr += "&monthly=1";
	    		} else {
	    			querystr += "&monthly=0";
	    		}
	    		break;	
			// Other commands get a null URL.
			default:
				break;
    		}
		return url;
	}

	@Override protected void onPostAction(final int cmd, final View obj, final boolean baddingview ) {
		switch (cmd) {
		case 81:
			if (TitleView != null) {
				TitleView.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override protected boolean onPreprocess(final int cmd, final View obj,
			final JSONObject unique, final boolean bfirst) {

		switch (cmd) {
		case 81:
			// The previous date is kept when the response has none.
			if (unique.has("tarikh")){
				tarikh = unique.optString("tarikh");
			}
			break;
		}
		return bfirst;
	}

	@Override protected View InsertLayer(
			final int cmd, final JSONObject jo) {
		View view = null;
		try{
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.daily_grid,null);
			view.setTag(jo);
			view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(final View v) {
					JSONObject obj = (JSONObject) v.getTag();
					
					try {
						// The tapped row's date is kept for whoever handles the message; 301 is
						// sent in month mode, 300 otherwise.
						click_tarikh = obj.getString("tarikh");
						if (mHandler != null){
							final Message msg = new Message();
							if (bmonth) {
								msg.what = 301;
							} else {
								msg.what = 300;
							}							
							mHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
					}
				}
				
			});
							
			final AQuery aq = new AQuery( view);
			aq.id(R.id.tv_tarikh).text(jo.optString("disp_tarikh"));
			// Two decimals; a missing amount makes optDouble return NaN, which prints as NaN.
			aq.id(R.id.tv_total_amount).text(String.format("%.2f", jo.optDouble("new_total_amount")));
			
		}
		catch(NullPointerException e){
			
		}
		return view;
	}

	
}
