/*
 * Fragment that inflates visit_grid and wraps it in a VisitProfile. It passes userid and venueid
 * from the fragment arguments and the server URL from BravivexApplication's helper. Its
 * UpdateHandler reloads the list with command 80 when it receives message 100.
 */
package com.ixremex.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravivex.lib.BravivexApplication;

public class VisitReport extends Fragment  {
	public View rootView;
	static SharedPreferences settings;
	public String userid="";
    private String nearby_svr="https://www.venue-svr.example/";
	public VisitProfile visitprofile;
	
    private UpdateHandler mUpdateHandler 	= new UpdateHandler();

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.visit_grid, container, false);
		userid=getArguments().getString("userid");
		// This replaces the field's default with the helper's server URL before VisitProfile is
		// built.
		nearby_svr=BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
		visitprofile=new VisitProfile(getActivity(), rootView,  userid, nearby_svr);
		visitprofile.venueid=getArguments().getString("venueid");
		return rootView;
	}		

	class UpdateHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what==100) {
					visitprofile.do_server_action(80, null, null);
				}
				
			} catch (Exception err) {
				Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+err.getMessage());
			}
		}	
	}

	private void showMsg(String msg) {
    	Toast  toast=Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        // Centers the toast and halves its default offsets.
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
	} 	

	
	
	
}
