/*
 * Hosts a DailyProfile inside a fragment. onCreateView inflates the layout, reads "userid" and the
 * "month" flag from the arguments, takes the server base URL from the application helper, and
 * builds the profile around the new view. When the month flag is set, server action 81 runs at
 * once. UpdateHandler clears the profile and reruns action 81 when it receives message 100.
 */
package com.ixremex.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivex.lib.BravivexApplication;

public class DailyReport extends Fragment {
	
	static SharedPreferences settings;
	public View rootView;
	public String userid = "";
	public MenuItemFragment df = null;
	private String nearby_svr = "https://www.appserver.example/";
	private UpdateHandler mUpdateHandler = new UpdateHandler();
	public Handler mHandler = null;
	public DailyProfile dailyprofile;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

	    rootView = inflater.inflate(R.layout.visit_grid, container, false);
		// getArguments() returns null for a fragment created without arguments, so this line then
		// throws. A missing "userid" key falls back to an empty string.
		userid = getArguments().getString("userid");
		if (userid == null) userid = "";
		nearby_svr = BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
		dailyprofile = new DailyProfile(getActivity(), rootView, userid, nearby_svr);
		// The handler reference is copied now, so the profile only receives a handler if mHandler
		// was assigned before the view was created.
		dailyprofile.mHandler = mHandler;
		dailyprofile.bmonth = getArguments().getBoolean("month", false);
		if (dailyprofile.bmonth) dailyprofile.do_server_action(81, null, null);
	   
	    return rootView;
	}
	
	class UpdateHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
			try {
				if (msg.what == 100)	{
					dailyprofile.Clear();
					dailyprofile.do_server_action(81, null, null);
				}
			}
			catch (Exception e) {
				// A failing refresh is logged with its message code and does not propagate out of
				// the handler.
				Log.e("CBACT", "Message Handler=" + String.valueOf(msg.what) + " err=" + e.getMessage());
			}
	    }
	};
	
}
