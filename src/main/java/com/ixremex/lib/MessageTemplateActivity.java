package com.ixremex.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// The message to the patients of an appointment list: written here or taken from the venue's SMS
// templates (ChkServer 7001). Opened with venueid and admin_note (then an admin note is asked too);
// the result holds sms_text and admin_notes.
public class MessageTemplateActivity extends baseActivity {
	private ChkServer chkServer = null;
	private String nearby_svr = "https://www.server.example/";
	private ArrayList<JSONObject> templates = new ArrayList<JSONObject>();
	private ArrayAdapter<String> adapter = null;
	private boolean admin_note = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_template);
		actionBar.setSubtitle("Message");

		Bundle extras = getIntent().getExtras();
		String venueid = "";
		if (extras != null) {
			admin_note = extras.getBoolean("admin_note", false);
			venueid = extras.getString("venueid", "");
		}
		if (!admin_note)
			findViewById(R.id.admin_notes).setVisibility(View.GONE);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.template_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((EditText) findViewById(R.id.sms_text)).setText(templates.get(position).optString("template_detail"));
			}
		});
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = ((EditText) findViewById(R.id.sms_text)).getText().toString();
				if (text.length() == 0) {
					showMsg("Please enter the message!");
					return;
				}
				Intent data = new Intent();
				data.putExtra("sms_text", text);
				data.putExtra("admin_notes", ((EditText) findViewById(R.id.admin_notes)).getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		chkServer = new ChkServer(this, nearby_svr, "apps");
		chkServer.mHandler = mUpdateHandler;
		chkServer.get_sms_template(venueid);
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		if (msg.what == 7001 && msg.arg1 == 1 && msg.obj != null) {	// the whole answer
			JSONArray jarray = (JSONArray) msg.obj;
			templates.clear();
			adapter.clear();
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject jso = jarray.optJSONObject(i);
				if (jso == null)
					continue;
				templates.add(jso);
				adapter.add(jso.optString("template_name"));
			}
		}
	}
}
