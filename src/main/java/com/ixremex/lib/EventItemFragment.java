/*
 * Presents a form dialog for creating or editing an event and saves it to a server. The form is
 * prefilled from public fields the caller sets before showing it, and the start date and time come
 * from picker dialogs. On save the input is checked and a spinner is shown, then a background task
 * posts the event as a form request. When the server returns a non-empty JSON array, the task
 * sends code 100 to the internal handler. That handler closes the spinner, packs the event into a
 * Bundle, forwards it to the caller's mHandler under save_id, and closes the dialog.
 */
package com.ixremex.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bravivex.lib.BravivexApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventItemFragment extends DialogFragment {

	/**
	 * Shown in the name box; an empty value titles the dialog "New Event", anything else "Edit
	 * Event". The save click overwrites it with the typed name.
	 */
	public String Eventname = "";
	public EditText et;
	/**
	 * Caller's handler that gets the saved event; when null the result is dropped, but the dialog
	 * still closes.
	 */
	public Handler mHandler = null;
	AlertDialog alert;
	public Context mContext = null;
	LinearLayout wrapper = null;
	static SharedPreferences settings;
	public String venueid = "";
	/**
	 * When non-empty it is added to the save request; after a successful save it is replaced by
	 * the eventid in the server's first response element.
	 */
	public String eventid = "";
	public String userid;
	public String event_desc = "";
	/**
	 * Parsed from the duration box on save; text that is not an integer keeps the dialog open with
	 * a toast.
	 */
	public int Duration = 0;
	public String speakers = "";
	/**
	 * Forwarded as "id" only by handler case 101.
	 */
	public String id_2 = "";
	public String url_link = "";
	public File directory = null;
	private ProgressDialog mProgressDialog = null;
	private boolean bdelete = false;
	public boolean bsimple = false;
	private boolean bmake_active = false;
	public int share = 0;
	public boolean no_image = false;
	/**
	 * Message code used when forwarding the result to mHandler, so a caller can tell which save a
	 * message answers.
	 */
	public int save_id = 100;
	/**
	 * Optional object the task updates in place with the saved values, so a caller holding the
	 * same reference sees them.
	 */
	public JSONObject jsonobj = null;
	/**
	 * Start date and time; mMonth is 1-based (January is 1), while Calendar and DatePicker count
	 * months from 0. A zero mYear means not set yet.
	 */
	public int	mYear = 0;
	public int mMonth = 0;
	public int mDay = 0;
	public int mHour = 0;
	public int mMinute = 0;
	/**
	 * Returned as the forwarded message's obj, so the receiver knows which view the result belongs
	 * to.
	 */
	public View ll = null;
	private String nearby_svr = "https://www.actif.my/";
	/**
	 * Receives result codes from SaveVenueTask; it is created along with the fragment, so it runs
	 * on that thread's looper.
	 */
	private UpdateHandler mUpdateHandler = new UpdateHandler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		wrapper = new LinearLayout(getActivity());
		inflater.inflate(R.layout.event_dialog, wrapper, true);
		
		Calendar c = Calendar.getInstance();
		// Defaults come from the current time only when mYear is 0, so a date and time preset by
		// the caller survive; Calendar.MONTH 0 becomes mMonth 1.
		if ( mYear == 0 ) {
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH)+1;
			 mDay = c.get(Calendar.DAY_OF_MONTH);
			 mHour = c.get(Calendar.HOUR_OF_DAY);
			 mMinute = c.get(Calendar.MINUTE);
		 }			 
		
		((TextView) wrapper.findViewById(R.id.id_start_date )).setText(String.format("%04d-%02d-%02d", mYear, mMonth, mDay));
		((TextView) wrapper.findViewById(R.id.id_start_time )).setText(String.format("%02d:%02d:00", mHour, mMinute ));
		// Request URLs are built by appending paths such as "apps/sc_functions.php" to this base,
		// so it needs a trailing slash.
		nearby_svr = BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
		
		mContext = getActivity();
		directory = BravivexApplication.get_external_path();
		if ( directory.exists() ) {
			if ( directory.exists() ) {
				directory = directory; 
			} else {
				if ( !directory.exists())
					directory.mkdir();
			}
		}
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		((Button) wrapper.findViewById(R.id.id_pick_start_date )).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
			         TextView txtDate = (TextView) wrapper.findViewById(R.id.id_start_date );
			         
			         // The picker is given mMonth-1 because DatePicker months are 0-based, and the
			         // listener adds 1 back before storing.
			         DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				             public void onDateSet(DatePicker view, int selectedyear, int selectedmonth, int selectedday) {
				                 mYear = selectedyear;
				                 mMonth = selectedmonth+1;
				                 mDay = selectedday;						                 
				                
				                 txtDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth, mDay));
				             }
				         }, mYear, mMonth-1, mDay);
				         mDatePicker.show();
						 
		        }
		    });
			
			((Button) wrapper.findViewById(R.id.id_pick_start_time )).setOnClickListener(new View.OnClickListener() {
		        public void onClick(View view) {
			         TextView txtTime = (TextView) wrapper.findViewById(R.id.id_start_time );
			         
				     // The last argument false shows a 12-hour clock, but onTimeSet still reports
				     // the hour as 0 to 23, so mHour stays in 24-hour form.
				     new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
			             public void onTimeSet(TimePicker view, int selectedhour, int selectedmin) {
			                 
			                 mHour = selectedhour;
			                 mMinute = selectedmin;
				            
			                 txtTime.setText(String.format("%02d:%02d:00", mHour, mMinute ));
			             }
			         }, mHour, mMinute, false).show();
				         
		        }
		    });
			
		
		// et is reused for each box; the other boxes are null-checked in case the layout lacks
		// them, but the name box must exist.
		et = (EditText) wrapper.findViewById(R.id.event_name);
		et.setText(Eventname);
		
		et = (EditText) wrapper.findViewById(R.id.event_desc_id);
		if ( et != null )
			et.setText(event_desc);
		
		et = (EditText) wrapper.findViewById(R.id.speaker_id);
		if ( et != null )
			et.setText(speakers);
		
		et = (EditText) wrapper.findViewById(R.id.id_duration);
		if ( et!=null )
			et.setText(String.valueOf(Duration));
		
		// getDialog() is non-null only when the fragment is shown as a dialog.
		if ( Eventname.length() == 0 )
			getDialog().setTitle("New Event");
		else 
			getDialog().setTitle("Edit Event");
		
		
		((Button) wrapper.findViewById(R.id.btn_save )).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
		         et = (EditText) wrapper.findViewById(R.id.event_name);
		         Eventname = et.getText().toString();
		         
		         if ( Eventname.length() == 0 )
		        	 showMsg("Please enter event name!");
		         else if ( mYear == 0 )
		        	 showMsg("Select Date!");
		         else {
		        	
		        	 et = (EditText) wrapper.findViewById(R.id.event_desc_id);
		        	 if ( et != null ) {
		        		 event_desc = et.getText().toString();
		        	 } else
		        		 event_desc = "";
		        	
		        	 // If the speaker box is missing, speakers keeps its earlier value, whereas
		        	 // event_desc is reset to "".
		        	 et = (EditText) wrapper.findViewById(R.id.speaker_id);
		        	 if ( et != null ) {
		        		 speakers = et.getText().toString();
		        	 }	
		        	 
		        	 et = (EditText) wrapper.findViewById(R.id.id_duration);
		        	 if ( et != null ) {
		        		 try {
		        			 // An empty box or "1.5" throws NumberFormatException, which stops the
		        			 // save before the spinner appears.
		        			 Duration = Integer.valueOf(et.getText().toString());
		        		 } catch (NumberFormatException e) {
		        			 showMsg("Enter a valid duration!");
		        			 return;
		        		 }
		        	 }
		        	
		        	 
		        	 // The spinner stays up until handler case 100 or 101 dismisses it after a
		        	 // successful save.
		        	 mProgressDialog = new ProgressDialog(mContext);
				  	 mProgressDialog.setMessage("Saving data...");
				  	 mProgressDialog.setIndeterminate(false);
				  	 mProgressDialog.setMax(100);
				  	 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				  	 mProgressDialog.setCancelable(true);
				  	 mProgressDialog.show();
				  	 // On API 11 and later the task runs on the thread pool, so it does not queue
				  	 // behind other AsyncTasks on the serial executor. The argument 100 becomes
				  	 // the code sent to mUpdateHandler on success.
				  	 if (Build.VERSION.SDK_INT >= 11 ) 
				  		 new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
					 else  
						 new SaveVenueTask(100).execute( mContext );
		         }		         
	        }
	    });
		
	    return wrapper;
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	private void doFileUpload(String filename) {
		try {
			String querystr = "venueid=" + URLEncoder.encode(venueid, "UTF-8");
			querystr += "&userid=" + URLEncoder.encode(userid, "UTF-8");
			querystr += "&event_name=" + URLEncoder.encode(Eventname, "UTF-8");
			querystr += "&event_desc=" + URLEncoder.encode(event_desc, "UTF-8");
			if ( bdelete )
				querystr += "&delete=1";
			if ( bmake_active )
				querystr += "&active=1";
			if ( eventid.length() > 0 )
				querystr += "&eventid=" + URLEncoder.encode(eventid, "UTF-8");
			
			// The intent is prepared but never started
			Intent refresh = new Intent(getActivity(), UploadService.class);
			refresh.putExtra("querystr", querystr);
			refresh.putExtra("svr_url", "apps/upload_menuitem.php?");
			refresh.putExtra("filename", filename);
			
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		} 
	}
	
	 private void showMsg(String msg) {
			Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
			
	 }
	  
	  public class SaveVenueTask extends AsyncTask<Context, Void, Boolean> {
			
			/**
			 * Code posted to mUpdateHandler when the save succeeds; a value of 0 or less posts
			 * nothing.
			 */
			int nextid;
			
			SaveVenueTask( int id ) {
				nextid = id;
			}
			
			protected Boolean doInBackground(Context... params) {
				JSONArray j = null;
				
				try {
					  // The body is form-encoded, with the text fields passed through URLEncoder
					  // as UTF-8.
					  String querystr = "function_id=32&userid=" + URLEncoder.encode(userid, "UTF-8");
					  querystr += "&event_name=" + URLEncoder.encode(Eventname, "UTF-8");
					  querystr += "&event_desc=" + URLEncoder.encode(event_desc, "UTF-8");
					  querystr += "&speakers=" + URLEncoder.encode(speakers, "UTF-8");
					  querystr += "&duration=" + Duration;
					  
					  // With mMonth 3, mDay 7, mHour 9 and mMinute 5 this gives "...-03-07
					  // 09:05:00"; "%02d" only pads, so a four-digit year prints in full.
					  String start_datetime=String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute );
					  querystr += "&start_date=" + URLEncoder.encode(start_datetime, "UTF-8");
					  querystr += "&venueid=" + venueid;
					  
					  if ( eventid.length() > 0 ) 
						  querystr += "&eventid=" + eventid;
					  
					  Log.d("WS", nearby_svr + "apps/update_eventitem.php?" + querystr);
					  j = get_post_method(nearby_svr + "apps/sc_functions.php", querystr);
					  // Success requires a non-empty array. optString returns "" when the first
					  // element has no eventid, and that clears eventid.
					  if (j != null && j.length() > 0 ) {
						try {
						  eventid = j.getJSONObject(0).optString("eventid");
						  
						  // A JSONException while filling jsonobj is ignored, and the method still
						  // returns true.
						  if ( jsonobj != null ) {
							  jsonobj.put("event_name", Eventname);
							  jsonobj.put("event_desc", event_desc);
							  jsonobj.put("start_date", start_datetime);
							  jsonobj.put("duration", Duration);
							  jsonobj.put("speakers", speakers);
							  jsonobj.put("eventid", eventid);
						  }
						  
						  if ( bdelete ) 
							  save_id = 100;
						 
						  
						} catch(JSONException e) {}
						  
						Log.d("WS", querystr + " ok" + venueid);
						return true;
					  }
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				// Reached when encoding fails or the response is null or empty, so the result is
				// false.
				if (j != null && j.length() > 0 ) {
					   return true;
				} else
					return false;
		
		}
		
		/**
		 * Returns the parsed JSONArray, or null on a non-200 status, an I/O error, or a body that
		 * is not a JSON array. Redirects are not followed, so a 3xx status also gives null.
		 */
		protected JSONArray get_post_method(String tourl, String POST) {	
			
			URL url;
			HttpURLConnection connection = null;
			JSONArray jobj = null;
			final StringBuilder f =new StringBuilder();
		
			
			try
		    {
		      	 Log.d("WS", tourl + " querystr=" + POST);
		        // Create connection
		        url = new URL(tourl);
		        
		        // Content-Length is set to the byte count of this body.
		        byte[] postData       = POST.getBytes();
		        int    postDataLength = postData.length;
		         
		        connection = (HttpURLConnection) url.openConnection();           
		        connection.setDoOutput( true );
		        connection.setInstanceFollowRedirects( false );
		        connection.setRequestMethod( "POST" );
		        connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded"); 
		        connection.setRequestProperty( "charset", "utf-8");
		        connection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
		        connection.setUseCaches( false );
		        
		        DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
		               wr.write( postData );
		         
		        // getResponseCode sends the request and blocks until the status line arrives.
		        int responseCode = connection.getResponseCode();
		        Log.i("POST", "HTTP Response is : "
		                          + connection.getResponseMessage() + ": " + responseCode);
		         
		        wr.flush();
		        wr.close();
		        
		        if (responseCode == 200) {
			         final BufferedReader in = new BufferedReader(
									                  new InputStreamReader(
									                            connection.getInputStream(),"utf-8"));
									String line;
									// The lines are joined with "\n" and parsed as an array; a
									// top-level JSON object fails parsing and leaves jobj null.
									while ((line = in.readLine()) != null ) {
										 f.append(line + "\n");
										 Log.d("WS", line);
									}
									in.close();
			        
			      	try {
			      		   Log.d("WS", "f=" + f.toString());
			               jobj=new JSONArray(f.toString());
			               
			         } 
			         
		      		catch(JSONException e){        
			               Log.e("log_tag", "Error parsing data "+e.toString());            
		         	}
		      		
		        } else 
		        	System.out.println(connection.getResponseMessage());

		    } 
			catch (MalformedURLException error) { 
		      //Handles an incorrectly entered URL 
		      error.printStackTrace();
		    } 
		    catch (IOException error) { 
		      //Handles input and output errors 
		      error.printStackTrace();
		    } finally { if(connection != null) { connection.disconnect(); } }
			
			return jobj;
	   	}

		
		  
		  
		    /**
		     * Runs on the UI thread; nothing is posted when nextid is 0 or less.
		     */
		    @Override
			protected void onPostExecute(final Boolean success) { 
		        if (success) { 
		        	if ( nextid > 0 ) {
			        	Message message=new Message();
				        	
			        	message.what = nextid;
					
			        	mUpdateHandler.sendMessage(message);
		        	}
				} else { 
		        	showMsg("Login failed!");
		        } 
		        
			} 

			@Override
			protected void onCancelled() {
				
				
			}
	}
	  
	/**
	 * Both cases 100 and 101 forward the same event fields to mHandler under save_id. Case 101
	 * also adds id_2 and closes the dialog before sending, while case 100 sends first. Case 102
	 * sets the spinner's progress.
	 */
	@SuppressLint("HandlerLeak")
	class UpdateHandler extends Handler {
		 @Override
		 public void handleMessage(Message msg) {
			 
			 String str;
			 
			 try {
				 switch( msg.what ) {
				 case 100:
					 Log.d("WS", "here....1");
					 if ( mProgressDialog != null && mProgressDialog.isShowing() ) 
					 		mProgressDialog.dismiss();
					 		
					 Bundle dataBundle = new Bundle();
					 Log.d("MYMASJID", "eventid=" + eventid);
					 dataBundle.putString("eventid", eventid);
					 dataBundle.putString("venueid", venueid);
					 dataBundle.putString("event_name", Eventname);
					 dataBundle.putString("event_desc", event_desc);
					 dataBundle.putInt("duration", Duration);
					 dataBundle.putString("speakers", speakers);
					 String start_datetime=String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute );
					 dataBundle.putString("start_date", start_datetime);
					 dataBundle.putBoolean("event", true);

					 Message message = new Message();
					 message.what = save_id;
					 message.obj = ll;
					 Log.d("SC", "setData");
					 message.setData(dataBundle);
					 if ( mHandler != null )
						 mHandler.sendMessage(message);
					 // Because sendMessage only queues the message, closing the dialog here does
					 // not stop mHandler from receiving it.
					 EventItemFragment.this.dismiss();
					
					  break;
				 case 101:
					 if ( mProgressDialog.isShowing() ) 
						 mProgressDialog.dismiss();
					 
					 Bundle dataBundle1 = new Bundle();
					 Log.d("MYMASJID", "eventid=" + eventid);
					 dataBundle1.putString("venueid", venueid);
					 dataBundle1.putString("event_name", Eventname);
					 dataBundle1.putString("eventid", eventid);
					 dataBundle1.putInt("duration", Duration);
					 dataBundle1.putString("speakers", speakers);
					 String start_datetime1=String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute );
					 dataBundle1.putString("start_date", start_datetime1);
					 dataBundle1.putString("id", id_2);
					 dataBundle1.putBoolean("event", true);
					 
					 EventItemFragment.this.dismiss();
					 
					 Message message1 = new Message();
					 message1.what = save_id;
					 message1.setData(dataBundle1);
					 message1.obj = ll;
					 if ( mHandler != null )
						 mHandler.sendMessage(message1);
					 	break;
				 case 102:
					 // Expects msg.obj to be a String holding an integer; "40" sets progress to 40
					 // of the max 100.
					 str = (String) msg.obj;
					 if ( mProgressDialog != null ) {
						 mProgressDialog.setProgress(Integer.valueOf(str));
									 
					 }
					 break;
				 }
			 }
			  catch(Exception e) {
				  // Any exception inside a case is only logged with its code, so a failure partway
				  // through case 100 can leave the dialog open.
				  Log.e("CBACT", "Message Handler=" + String.valueOf(msg.what) + " err=" + e.getMessage());
			  }
		 };
	}
	

}
