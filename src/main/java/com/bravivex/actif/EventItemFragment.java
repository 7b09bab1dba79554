/*
 * A dialog for creating or editing one event: the user enters a name, description, speakers,
 * duration and start date and time, and saving posts them to a server. The caller sets the public
 * fields before showing it (Eventname, venueid, eventid, userid, mHandler, optionally jsonobj, ll
 * and save_id). onCreateView copies those fields into the views, and the save button copies the
 * views back into the same fields. The save button then starts SaveVenueTask, which posts a
 * form-encoded request in the background and reads a JSON array reply. On success, onPostExecute
 * sends message 100 to UpdateHandler, which closes the progress dialog, passes the saved values to
 * mHandler as a Bundle and closes this dialog.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.fragment.app.FragmentActivity;

import com.bravivex.lib.BravivexApplication;
import com.ixremex.lib.UploadService;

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
	 * An empty name means a new event: it picks the "New Event" title, and the save button refuses
	 * to go on while it stays empty.
	 */
	public String Eventname = "";
	static SharedPreferences settings;
	public Handler mHandler = null;
	public Context mContext = null;
	LinearLayout wrapper = null;
	public String venueid = "";
	public String eventid = "";
	public String event_desc = "";
	/**
	 * Shown as text in the duration field and parsed back as an integer on save.
	 */
	public int Duration = 0;
	public String speakers = "";
	public String id = "";
	public String url_link = "";
	public File directory = null;
	private ProgressDialog mProgressDialog = null;
	private boolean bdelete = false;
	public boolean bsimple = false;
	private boolean bmake_active = false;
	public int share = 0;
	public boolean no_image = false;
	/**
	 * The what code of the message sent to mHandler after a save, so the caller can tell this
	 * result apart from its other messages.
	 */
	public int save_id = 100;
	/**
	 * When the caller supplies this, it is updated in place with the saved values after a
	 * successful server reply.
	 */
	public JSONObject jsonobj = null;
	/**
	 * Zero in mYear means no date has been preset, so onCreateView fills in the current date and
	 * time. mMonth is kept 1-based (1..12), unlike Calendar and DatePicker.
	 */
	int mYear = 0;
	int mMonth = 0;
	int mDay = 0;
	int mHour = 0;
	int mMinute = 0;
	/**
	 * Never read here; it is handed back to the caller unchanged as msg.obj.
	 */
	public View ll = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there, not on the task's background thread.
	 */
	private UpdateHandler mUpdateHandler = new UpdateHandler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout is inflated into a new LinearLayout that becomes the root view. wrapper is
		// kept so the click listeners can look up fields later.
		inflater.inflate(R.layout.event_dialog, wrapper = new LinearLayout(
				getActivity()), true);

		// Default to the current date and time
		final Calendar c = Calendar.getInstance();
		// A preset date and time survive, because the defaults are only taken while mYear is still
		// 0. Calendar months run 0..11, so March (2) is stored as 3.
		if (mYear == 0) {
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH) + 1;
			mDay = c.get(Calendar.DAY_OF_MONTH);
			mHour = c.get(Calendar.HOUR_OF_DAY);
			mMinute = c.get(Calendar.MINUTE);
		}
		TextView txtDate = (TextView) wrapper.findViewById(R.id.id_start_date);
		txtDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth, mDay));

		txtDate = (TextView) wrapper.findViewById(R.id.id_start_time);
		txtDate.setText(String.format("%02d:%02d:00", mHour, mMinute));

		// Replaces the default base URL with the server chosen by the helper; every request below
		// is built from this value.
		nearby_svr = SolatApplication.getHelper(
				getActivity().getApplicationContext()).get_nearby_svr();

		mContext = getActivity();

		final ContextWrapper contextWrapper = new ContextWrapper(
				getActivity());
		
		// directory starts as the private "media" folder. When the data directory exists, it is
		// replaced by the external path, which is created if missing. Any exception is ignored,
		// and directory keeps whatever it was last given.
		try {
			directory = contextWrapper.getDir("media", Context.MODE_PRIVATE);
	        String packageName = ((FragmentActivity)mContext).getPackageManager().getPackageInfo(((FragmentActivity)mContext).getPackageName(), 0).packageName;
	        if (Environment.getDataDirectory().exists()){
	            File file = BravivexApplication.get_external_path();
	            if (file.exists())
	            	directory =  file;
	        	directory = file;
	        	if (file.exists() == false)			
				{
	        		directory.mkdir();
	        	}
			
	        }
		} catch (Exception e) {}
		
        // Static, so all instances share the last preferences loaded.
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);

		Button btnStartDate = (Button) wrapper.findViewById(R.id.id_pick_start_date);
		btnStartDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final TextView txtDate = (TextView) wrapper.findViewById(R.id.id_start_date);
				// The chosen values are written back to the fields, so the save task and the next
				// opening of the picker both use them. monthOfYear is 0-based, hence the +1.
				DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						mYear = year;
						mMonth = monthOfYear+1;
						mDay = dayOfMonth;
						txtDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth, mDay));
					}
				};
				// Converts the stored 1-based month back to the 0-based month that
				// DatePickerDialog expects.
				DatePickerDialog dlg = new DatePickerDialog(getActivity(),mDateSetListener, mYear, mMonth-1, mDay);
				dlg.show();
			}
		});
		Button btnStartTime = (Button) wrapper.findViewById(R.id.id_pick_start_time);
		btnStartTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				final TextView txtTime = (TextView) wrapper.findViewById(R.id.id_start_time);
				TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						mHour = hour;
						mMinute = minute;
						txtTime.setText(String.format("%02d:%02d:00", hour, minute));
					}
				};
				// false asks for a 12-hour display. onTimeSet still reports the hour as 0..23, so
				// mHour stays in 24-hour form.
				TimePickerDialog dlg = new TimePickerDialog(getActivity(), mTimeSetListener, mHour, mMinute, false);
				dlg.show();
			}
		});
		// et is one shared field, reused for each lookup here and again in the save listener.
		et = (EditText) wrapper.findViewById(R.id.event_name);
		et.setText(Eventname);
		
		et = (EditText) wrapper.findViewById(R.id.event_desc_id);
		// The null checks let a layout without these fields still work. Their values then keep
		// whatever the caller set.
		if (et != null)
			et.setText(event_desc);
		
		et = (EditText) wrapper.findViewById(R.id.speaker_id);
		if (et != null)
			et.setText(speakers);

		et = (EditText) wrapper.findViewById(R.id.id_duration);
		if (et != null)
			et.setText(String.valueOf(Duration));

		if (Eventname.length() == 0)
		    getDialog().setTitle("New Event");
		else
			getDialog().setTitle("Edit Event");

		Button btnSave = (Button) wrapper.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Checks run in order: name, date, then duration. Any early return happens before
				// the progress dialog or the task exist.
				et = (EditText) wrapper.findViewById(R.id.event_name);
				Eventname = et.getText().toString();
				if (Eventname.length() == 0) {
					showMsg("Please enter event name!");
					return;
				}
				
				if (mYear == 0)
				{
					showMsg("Select Date!");
					return;
				}
				
				et = (EditText) wrapper.findViewById(R.id.event_desc_id);
				if (et != null)
					event_desc = et.getText().toString(); 
				else
					event_desc = "";
				et = (EditText) wrapper.findViewById(R.id.speaker_id);
				if (et != null)
					speakers = et.getText().toString();
				
				// The text is trimmed before parsing, so " 45 " gives 45. An empty or non-numeric
				// entry shows a message and stops the save, and Duration keeps its previous value.
				et = (EditText) wrapper.findViewById(R.id.id_duration);
				if (et != null)
				{
					try {
						Duration = Integer.valueOf(et.getText().toString().trim());
					} catch (NumberFormatException e) {
						showMsg("Please enter duration!");
						return;
					}
				}
				
                // Shown before the task starts and dismissed in UpdateHandler case 100. Cancelling
                // it only hides the spinner; the task keeps running.
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("Saving data...");
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
                // On API 11 and later, the thread pool executor lets this task run alongside other
                // AsyncTasks instead of waiting in the serial queue.
                if (Build.VERSION.SDK_INT >= 11)
                	new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
                else
                	new SaveVenueTask(100).execute( mContext);				
			}
		});

		return wrapper;
	}

	/**
	 * nextid is the what code sent to UpdateHandler on success. A value of 0 or less sends
	 * nothing.
	 */
	public class SaveVenueTask extends AsyncTask<Context, Void, Boolean> {
		int nextid = 0;

		SaveVenueTask(int id) {
			nextid = id;
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			String query_str;
			
			JSONArray jArray = null;
			try {
				// Builds the POST body. Free-text fields are URL-encoded, while duration, venueid
				// and eventid are appended as they are. URLEncoder.encode throws
				// NullPointerException for a null userid.
				query_str = "function_id=32&userid=" + URLEncoder.encode(userid, "UTF-8");
				query_str += "&event_name=" + URLEncoder.encode(Eventname, "UTF-8");
				query_str += "&event_desc=" + URLEncoder.encode(event_desc, "UTF-8");
				query_str += "&speakers=" + URLEncoder.encode(speakers, "UTF-8");
				query_str += "&duration=" + Duration;
				
				// %02d pads but never cuts, so a four-digit year stays whole, for example 9:05
				// gives "09:05:00" after the date.
				String d = String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute);
				query_str += "&start_date=" + URLEncoder.encode(d, "UTF-8");

				query_str += "&venueid=" + venueid;
				// eventid is sent only once it is known, so the first save of a new event omits
				// it.
				if (eventid.length() > 0)
					query_str += "&eventid=" + eventid;
				
				Log.d("WS", nearby_svr + "cafe/update_eventitem.php?" + query_str);
				jArray = get_post_method(nearby_svr + "cafe/sc_functions.php", query_str);

					// Check if server response is valid
					if (jArray != null && jArray.length() > 0) {
		                try {
		                	JSONObject json_data = jArray.getJSONObject(0);
		                	eventid = json_data.optString("eventid");
		                	// These puts run on the background thread, on an object the caller
		                	// still holds.
		                	if (jsonobj != null)
		                	{
		                		jsonobj.put("event_name", Eventname);
		                		jsonobj.put("event_desc", event_desc);
		                		jsonobj.put("start_date", d);
		                		jsonobj.put("duration", Duration);
		                		jsonobj.put("speakers", speakers);
		                		jsonobj.put("eventid", eventid);
		                	}
		                	if (bdelete)
		                		save_id = 100;
		                } catch (JSONException e) {
						}
						Log.d("WS", query_str + " ok" + venueid);
						return true;
					}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if (jArray != null && jArray.length() > 0)
				return true;
			
			return false;
		}

		/**
		 * Sends param as a form-encoded POST body and returns the reply parsed as a JSON array. It
		 * returns null for a non-200 status, an I/O error, or a body that is not a JSON array.
		 */
		protected JSONArray get_post_method(String serverURL, String param) {
			URL url;
			HttpURLConnection urlConnection = null;
			JSONArray jArray = null;
			StringBuilder f = new StringBuilder();

			try {
				Log.d("WS", serverURL + " querystr=" + param);
				// Content-Length is taken from these same bytes, so the header matches what is
				// written.
				byte[] postData = param.getBytes();
				int postDataLength = postData.length;
				url = new URL(serverURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				// Redirects are not followed, so a 3xx reply counts as non-200 and yields null.
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("charset", "utf-8");
				urlConnection.setRequestProperty("Content-Length",
						Integer.toString(postDataLength));
				urlConnection.setUseCaches(false);

				DataOutputStream wr = new DataOutputStream(
						urlConnection.getOutputStream());
				wr.write(postData);

				int responseCode = urlConnection.getResponseCode();
				Log.i("POST", "HTTP Response is : "
						+ urlConnection.getResponseMessage() + ": " + responseCode);

				wr.flush();
				wr.close();

				if (responseCode != 200) {
					System.out.println(urlConnection.getResponseMessage());
				} else {

					BufferedReader in = new BufferedReader(
							new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
					String line;
					// Lines are joined back with '\n', and the whole body is parsed at once. A
					// JSON object or plain text fails here and leaves jArray null.
					while ((line = in.readLine()) != null) {
						f.append(line + '\n');
						Log.d("WS", line);
					}
					in.close();
						try {
							Log.d("WS", "f=" + f.toString());
							jArray = new JSONArray(f.toString());
						} catch (JSONException e) {
							Log.e("log_tag", "Error parsing data " + e.toString());
						}
	
					System.out.println("" + f.toString());
				}

			} catch (MalformedURLException error) {
				// Handles an incorrectly entered URL
				error.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, including errors, so the connection is always released.
				if (null != urlConnection) {
					urlConnection.disconnect();
				}
			}
			return jArray;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// On failure a toast is shown and no message reaches UpdateHandler.
			if (success) {
				if (nextid > 0) {
					Message msg = new Message();
					msg.what = nextid;
					mUpdateHandler.sendMessage(msg);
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
     * Handles three codes on the looper thread: 100 and 101 finish a save, and 102 updates
     * progress. Any exception is caught and logged, so a bad message cannot crash the loop.
     */
    class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try
            {
            	Bundle bundle;
            	Message msg2;
            	String start_date;
            	
	            switch (msg.what) {
	            // Closes the spinner, packs the current field values into a Bundle, and sends it
	            // to the caller with what=save_id and obj=ll. The dialog closes last.
	            case 100:
	    			Log.d("WS", "here....1");
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					
					bundle = new Bundle();
					Log.d("MYMASJID", "eventid=" + eventid);
					bundle.putString("eventid", eventid);
					bundle.putString("venueid", venueid);
					bundle.putString("event_name", Eventname);
					bundle.putString("event_desc", event_desc);
					bundle.putInt("duration", Duration);
					bundle.putString("speakers", speakers);
					start_date = String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute);
					bundle.putString("start_date", start_date);
					bundle.putBoolean("event", true);
					msg2 = new Message();
					msg2.what = save_id;
					msg2.obj = ll;
					Log.d("SC", "setData");
					msg2.setData(bundle);
					if (mHandler != null)
						mHandler.sendMessage(msg2);

					dismiss();
	            	break;
	            // Like 100, but it adds id, leaves out event_desc, and closes this dialog before
	            // sending to the caller.
	            case 101:
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					
					bundle = new Bundle();
					Log.d("MYMASJID", "eventid=" + eventid);
					bundle.putString("venueid", venueid);
					bundle.putString("event_name", Eventname);
					bundle.putString("eventid", eventid);
					bundle.putInt("duration", Duration);
					bundle.putString("speakers", speakers);
					start_date = String.format("%02d-%02d-%02d %02d:%02d:00", mYear, mMonth, mDay, mHour, mMinute);
					bundle.putString("start_date", start_date);
					bundle.putString("id", id);
					bundle.putBoolean("event", true);
					dismiss();
					msg2 = new Message();
					msg2.what = save_id;
					msg2.setData(bundle);
					msg2.obj = ll;
					if (mHandler != null)
						mHandler.sendMessage(msg2);
	            	
	            	break;
	            // msg.obj holds the progress as a decimal string; "40" sets 40 out of the maximum
	            // of 100 set on save.
	            case 102:
					String progress = (String) msg.obj;
					if (mProgressDialog != null)
						mProgressDialog.setProgress((int) Integer.valueOf(progress));
					break;
	            }
            } catch (Exception e) 
            {
            	Log.e("CBACT", "Message Handler=" + msg.what + " err=" + e.getMessage());
            }
        }
    };

	
	
	/**
	 * Must be set before saving, because it is URL-encoded into every request.
	 */
	public String userid;
	public EditText et;
	AlertDialog alert;
	/**
	 * Only a default: onCreateView overwrites it with the helper's server.
	 */
	private String nearby_svr = "https://www.actif.my/";
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void doFileUpload(String filename)
	{
		try {
			// Builds the upload query from the same fields as a save, URL-encoding each value.
			String query_string = "venueid=" + URLEncoder.encode(venueid, "UTF-8");
			query_string += "&userid=" + URLEncoder.encode(userid, "UTF-8");
			query_string += "&event_name=" + URLEncoder.encode(Eventname, "UTF-8");
			query_string += "&event_desc=" + URLEncoder.encode(event_desc, "UTF-8");
			// The delete and active flags are appended only when set, so leaving them out means
			// neither is requested.
			if (bdelete)
				query_string += "&delete=1";
			if (bmake_active)
				query_string += "&active=1";
			if (eventid.length() > 0)
				query_string += "&eventid=" + URLEncoder.encode(eventid, "UTF-8");
			
			String svr_url = "mymasjid/upload_menuitem.php?";
			
			// The query, the relative server path and the file name travel as extras for
			// UploadService.
			Intent intent = new Intent(getActivity(), UploadService.class);
			intent.putExtra("querystr", query_string);
			intent.putExtra("svr_url", svr_url);
			intent.putExtra("filename", filename);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
	}
	/**
	 * Uses mContext, which is set only in onCreateView, so messages work only after the view has
	 * been created. The toast is centred, and its default offsets are halved.
	 */
	private void showMsg(String msg) {
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
        toast.show();
	}
}
