/*
 * Sets up a scroller that loads one event's image grid with command 110. getUrl builds the request
 * from the user, event id and saved tarikh; onPreprocess keeps the tarikh from each reply for the
 * next request; InsertLayer makes one grid view per JSON item.
 */
package com.bravivex.actif;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class EventImageProfile extends genericScroller {
	public String eventid = "";

	public EventImageProfile(final Context context, final View rootView, String auserid, String nearby_svr) {
		super(context, rootView, (MyScrollView) rootView.findViewById(R.id.fragment_scroll_id), 
				(LinearLayout) rootView.findViewById(R.id.big_frame), auserid, nearby_svr);
		
	    init_cmd = 110;
	}

	protected void onPostAction(int func, final View obj, final boolean from_cache) {

		if(func == 110) {
			if(TitleView != null)
				TitleView.setVisibility(View.GONE);
		}
	} 
	protected boolean firstload_cond() {
		// The first load waits until a location is known and an event id is set, so an empty
		// eventid blocks loading.
		return(!bfirst_loaded && !bloading && mCurrentLocation != null && eventid.length() > 0);
	}

	public String tarikh = "", site = "apps";
	protected boolean onPreprocess(int func, final View obj, JSONObject jo, boolean from_cache) {
		if(func == 110 && jo.has("tarikh"))
			tarikh = jo.optString("tarikh");
		return from_cache;
	}

	protected String getUrl(int func, final View h1) {
		String url = null;
		if(func == 110) {
			TimeZone tz = TimeZone.getDefault();
			tz.getOffset((new Date()).getTime());
			url = nearby_svr + "apps/sc_functions.php"; 

			// The query goes into the querystr field. Only the base URL is returned, and it is
			// null for any other function.
			querystr = "function_id=" + String.valueOf(func) + "&userid=" + userid + "&id="+String.valueOf(id_2)+
					"&mode="+String.valueOf(mode)+"&tarikh="+tarikh+"&eventid="+eventid;
		}
		return url;
	}

	protected View InsertLayer(int fun, final JSONObject jo) {
		LayoutInflater inflater = null;
		View v = null;
		try
		{
			inflater = (LayoutInflater)context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.visiting_grid, null);
			// Tagging the view with its JSON lets later code read the item behind it.
			v.setTag(jo);
		}
		catch(NullPointerException e){};
		return v;
	}

}
