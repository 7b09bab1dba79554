/*
 * Lists e-wallet transactions in a scroller built on baseScroller. getUrl turns command 158, the
 * init_cmd, into a request to sc_functions.php that carries the user id, an eight-digit account
 * number and the highest transaction id seen so far. InsertLayer then inflates one striped row per
 * JSON object. Rows also update the header balance and that paging id.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import org.json.JSONObject;

public class EWalletView extends baseScroller {
		
	protected String site = "apps";
	private int id_2 = 0;
	/**
	 * index counts the rows inserted over the view's lifetime and drives the row striping.
	 */
	private int index = 0;
	
	protected String nearby_svr;

    public DatabaseHandler mOpenHelper;
	
	public EWalletView(final Context acontext, View parent_view, String auserid, String nearby_svr) {
		super(acontext, parent_view, (MyScrollView)parent_view.findViewById(R.id.fragment_scroll_id), (LinearLayout)parent_view.findViewById(R.id.big_frame), auserid, "id", false, true, true);
		this.top_scroll = false;
		this.hide_title = false;
		this.limit_bot_count = 1;
		this.init_cmd = 158;
		
		this.nearby_svr = nearby_svr;
        mOpenHelper = BravivexApplication.getHelper(acontext);

	}
	
	@Override
	public View InsertTitle() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View title_view = inflater.inflate(R.layout.ewallet_header, null);
		LinearLayout ll = (LinearLayout) title_view.findViewById(com.bravivex.lib.R.id.layoutday);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return title_view;
	}
	
	
	@Override
	protected String getUrl(final int cmd, View ll) {
		String ss = null;
		
		// Only command 158 is handled; any other command returns a null URL.
		switch (cmd)	{
			case 158:
				ss = nearby_svr + site + "/sc_functions.php";
				// userid must parse as an integer or Integer.valueOf throws. For example, userid
				// "42" gives accountno "00000042". id_2 is sent as the paging cursor, starting at
				// 0.
				querystr = "function_id="+String.valueOf(cmd) + "&userid=" + userid + "&accountno=" + String.format("%08d", Integer.valueOf(userid)) + "&id="+id_2;
				list_type = cmd;
				Log.d("get", ss+querystr);
				break;
		}
		return ss; 
	}

	@Override
	protected View InsertLayer(final int cmd, final JSONObject jsonObj) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.ewallet_transaction, null);
		LinearLayout layout_backgnd = (LinearLayout)ll.findViewById(R.id.layout_backgnd);
		// Even counts give white rows and odd counts give grey rows: rows 0 and 2 are white, row 1
		// is grey. The count is never reset, so striping continues across loads.
		if (index % 2 == 0)
			layout_backgnd.setBackgroundColor(Color.rgb(255, 255, 255));
		else
			layout_backgnd.setBackgroundColor(Color.rgb(192, 192, 192));
		index++;
		
		AQuery aq = new AQuery(ll);
		aq.id(R.id.trans_date).text(jsonObj.optString("trans_date"));
		aq.id(R.id.trans_desc).text(jsonObj.optString("trans_desc"));
		aq.id(R.id.trans_value).text(String.format("RM %6.02f", jsonObj.optDouble("trans_value")));
		
		// While id_2 is still 0, each row rewrites the header balance. The first row carrying a
		// positive keyid raises id_2, and from then on the header keeps the balance it already
		// shows.
		if (id_2 == 0)	{
			AQuery aq2 = new AQuery(TitleView);
			aq2.id(R.id.trans_balance).text(String.format("Balance: RM %6.02f", jsonObj.optDouble("balance")));
		}
		if (jsonObj.has(keyid))	{
			// Keeps the largest keyid seen, so the next request asks for rows after it.
			if (jsonObj.optInt(keyid) > id_2) id_2 = jsonObj.optInt(keyid);
		}
		return ll;
	}
	
	
	@Override
	protected void onPostAction(final int cmd, final View obj, boolean err) {
		super.onPostAction(cmd, obj, err);
		// The header spinner is hidden after the base handling, whether or not the request failed.
		TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);

	}
	
	
}
