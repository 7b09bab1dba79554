package com.ixremex.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.Iterator;

import org.json.JSONObject;

// The doctors of a venue (FindDoctorView): opened with userid, venueid and APP_ID to make an appointment,
// or with change (and change_text) to choose a doctor, who goes back as the result's "jso"
public class FindDoctorActivity extends baseActivity {
	private FindDoctorView findDoctorView = null;
	private String userid = "";
	private String venueid = "";
	private String nearby_svr = "https://www.server.example/";
	private ArrayAdapter<String> keywords = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		actionBar.setSubtitle("Find Doctor");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			venueid = extras.getString("venueid", "");
			findDoctorView = new FindDoctorView(this, findViewById(android.R.id.content), userid, nearby_svr, venueid);
			findDoctorView.change = extras.getBoolean("change", false);
			findDoctorView.change_text = extras.getString("change_text", "Change");
			findDoctorView.bfirst_loaded = false;
			findDoctorView.mHandler = mUpdateHandler;
			findDoctorView.firstLoad();

			keywords = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
			((AutoCompleteTextView) findViewById(R.id.edit_search)).setAdapter(keywords);
			findViewById(R.id.id_search).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!findDoctorView.bloading)
						findDoctorView.search_doctor(((AutoCompleteTextView) findViewById(R.id.edit_search)).getText().toString());
				}
			});
		}
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		JSONObject jso = (JSONObject) msg.obj;
		switch (msg.what) {
			case 172: {	// the search keywords: offered while typing
				Iterator<String> keys = jso.keys();
				while (keys.hasNext()) {
					String value = jso.optString(keys.next());
					if (value.length() > 0 && keywords.getPosition(value) < 0)
						keywords.add(value);
				}
				break;
			}
			case 1000: {	// make an appointment with this doctor
				Intent intent = new Intent(this, MakeAppointmentActivity.class);
				intent.putExtra("userid", userid);
				intent.putExtra("venueid", venueid);
				intent.putExtra("jso", jso.toString());
				startActivity(intent);
				break;
			}
			case 2000:	// the doctor chosen
				setResult(RESULT_OK, new Intent().putExtra("jso", jso.toString()));
				finish();
				break;
		}
	}
}
