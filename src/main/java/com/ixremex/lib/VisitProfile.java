/*
 * Lists visit or order records through the genericScroller base class, using command 80. Each JSON
 * record becomes one inflated visiting_grid row. When venueid is set, rows show order_status and a
 * tap posts message 1300 to mHandler. Otherwise rows show the venue name and a tap opens
 * OrderActivity. The tarikh value from a response is stored and sent back on the next request.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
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

public class VisitProfile  extends genericScroller {
	public String venue_name="";
	public String venueid="";
	public String orderid="";
	public String tarikh="";
	
	public VisitProfile(Context context, View rootView, String auserid, String pnearby_svr) {
		super(context, rootView, (MyScrollView) rootView.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) rootView.findViewById(R.id.big_frame), auserid,pnearby_svr);
		// 80 is also the only topic getUrl builds a URL for.
		init_cmd=80; 		
	}

	
	@Override
	protected String getUrl(int topic_id, View dview) {
		String res=null;
		switch (topic_id) {
			case 80: {
				Date date = new Date();
				TimeZone tz = TimeZone.getDefault();
				// The offset in milliseconds is divided by 3,600,000 to give hours. For example,
				// UTC+8 gives 28,800,000 / 3,600,000 = 8.0 and UTC+5:30 gives 5.5. Daylight saving
				// at the current time is included.
				float gmt_offset = (float) tz.getOffset(date.getTime()) / (float) 3600000;
				// Only the script URL is returned. The parameters go into the inherited querystr,
				// concatenated without URL encoding. Any other topic gets null.
				res = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(80) +
						"&userid=" + userid +
						"&gmt_offset=" + String.valueOf(gmt_offset) +
						"&mode=" + String.valueOf(mode)+
						"&tarikh=" + tarikh+		
						"&venueid=" + venueid ;		
			};break;			
		}
		return res;
	}

	@Override
	protected void onPostAction(int cmd_id, final View dview, boolean bfirst_page) {
		if (cmd_id == 80) {
			if (TitleView != null) { TitleView.setVisibility(View.GONE); }	
		} 	
	}	
	
	@Override
	protected boolean onPreprocess(int topic_id, View dview, JSONObject jo, boolean bfirst_page) {
		if (topic_id == 80) {
			// tarikh is replaced only when the response contains it; otherwise the previous value
			// is sent again.
			if (jo.has("tarikh")) tarikh = jo.optString("tarikh");
		}		
		return bfirst_page;
	}
	
	
	@Override
	protected View InsertLayer(int disp_mode,final JSONObject jo) {
		View convertView=null;
		try{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.visiting_grid,null);			
		  	convertView.setTag(jo);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					JSONObject jo=(JSONObject)v.getTag();
					try {
					// This reads the field at click time, not when the row was built.
					if (venueid.length()>0) {
						if (mHandler!=null) {
							Message msg = new Message();
							msg.obj=jo;
							msg.what=1300;
							mHandler.sendMessage(msg);
						}
					} else {
						// This local shadows the venueid field. Each getString throws
						// JSONException on a missing key, including the discarded "name" lookup,
						// and the catch below then drops the tap silently.
						String venueid=jo.getString("venueid");
						jo.getString("name");
						String orderid=jo.getString("orderid");
						Intent editOrder= new Intent(context,OrderActivity.class);
						editOrder.putExtra("userid", userid);
						editOrder.putExtra("profile_id", userid);
						editOrder.putExtra("venueid", venueid);
						editOrder.putExtra("orderid", orderid);
						// Only the literal orderid "DRAFT" opens the order as editable. profile_id
						// is always the viewer's own userid.
						if (orderid.equals("DRAFT")) {
							editOrder.putExtra("ORDER_READONLY", false);
						} else {
							editOrder.putExtra("ORDER_READONLY", true);
						}
						context.startActivity(editOrder);
					}
					} catch (JSONException err) {}
				}
			});			
						
			AQuery aq;	
			aq = new AQuery(convertView);
			String currency=jo.optString("currency");
			// With no_decimal_pre "1", 1234.5 rounds to "1,235"; otherwise it prints as "1234.50".
			// A missing amount is NaN, which rounds to 0 but prints as "NaN" in the two-decimal
			// form.
			boolean no_decimal=jo.optString("no_decimal_pre").equals("1");

			if (jo.optString("orderid").equals("DRAFT")) {
				aq.id(R.id.tv_tarikh).text(jo.optString("disp_tarikh")+" ("+jo.optString("orderid")+")");
			} else {
				aq.id(R.id.tv_tarikh).text(jo.optString("disp_tarikh"));
			}
			aq.id(R.id.tv_venue).text(jo.optString("name"));
			if (venueid.length()>0) aq.id(R.id.tv_venue).text(jo.optString("order_status"));
			 if (no_decimal) {
				 aq.id(R.id.tv_total_amount).text(currency+" "+ String.format("%,d", Math.round( jo.optDouble("new_total_amount"))));
			 } else {
				 aq.id(R.id.tv_total_amount).text(currency+" "+ String.format("%.2f", jo.optDouble("new_total_amount")));
			 }
            
		} catch (NullPointerException err) {}
		return convertView;
	}	
	
}
