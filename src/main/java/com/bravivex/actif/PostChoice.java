/*
 * A dialog fragment offers a radio-button choice of link types and, when the select button is
 * pressed, opens GetMenu only for the third option before closing. The caller is expected to set
 * the public name, venueid and userid fields before showing it, since they are copied into the
 * GetMenu intent; each defaults to an empty string.
 */
package com.bravivex.actif;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.ixremex.lib.GetMenu;

public class PostChoice extends DialogFragment{

	public LinearLayout wrapper = null;
	public String userid = "";
	public String venueid = "";
	public String name = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Link Selection");
		
	    // The layout is inflated into a fresh LinearLayout, which is both the returned view and
	    // the root for every findViewById below.
	    wrapper = new LinearLayout(getActivity());
	    inflater.inflate(R.layout.link_choice, wrapper, true);
	    
	    final RadioGroup  radioGroupCricket = (RadioGroup) wrapper.findViewById(R.id.radioGroup1);
	    Button b = (Button)wrapper.findViewById(R.id.id_select);
	    
	    if (b!= null)
	    	Log.d("WS", "here...1");
	    else
	    	Log.d("WS", "here...2");
	    
	    b.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view)   {
	        	try {
	        		  // With nothing checked the id is -1, findViewById gives null for it, and
	        		  // indexOfChild(null) returns -1, so no activity starts and the dialog just
	        		  // dismisses.
	        		  int selectedRadioButtonID = radioGroupCricket.getCheckedRadioButtonId();
	        		  RadioButton selectedRadioButton = (RadioButton)wrapper.findViewById(selectedRadioButtonID);
	        		  int selectedRadioB = radioGroupCricket.indexOfChild(selectedRadioButton);
	        		  showMsg(String.valueOf(selectedRadioButtonID));
	        		  // The child position, not the view id, picks the action; index 2 is the
	        		  // group's third child.
	        		  if (selectedRadioB == 2){  //goto activity GetMenu
	        			  Intent intent = new Intent(getActivity(), GetMenu.class);
	      	              intent.putExtra("name",name);
	      	              intent.putExtra("venueid",venueid);
	      	              intent.putExtra("userid", userid);
	      	              intent.putExtra("click_done",true);
	      	              intent.putExtra("new_menu",true);
	      	              startActivityForResult(intent,100);
	        		  }
	        		  // dismiss sits inside the try, so a NullPointerException thrown earlier in
	        		  // the handler is swallowed and leaves the dialog open.
	        		  dismiss();
	        	} 
	        	catch (NullPointerException e)
	        	{
	        		
	        	}
	        }
	    });

		return wrapper;
	}
	 private void showMsg(String msg) {
			Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		}
}
