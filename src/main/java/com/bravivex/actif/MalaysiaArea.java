package com.bravivex.actif;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

// The JAKIM prayer zones of Malaysia (R.array.act_malaysia_zones: code|areas|lat|long|height of the
// zone's main town). The chosen zone goes back to Themes as AREA, LAT, LONG, H and CODE.
public class MalaysiaArea extends ListActivity {
	private String[] zones;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Prayer zone");
		zones = getResources().getStringArray(R.array.act_malaysia_zones);
		ArrayList<String> names = new ArrayList<String>();
		for (String zone : zones) {
			String[] f = zone.split("\\|");
			names.add(f[0] + " - " + f[1]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] f = zones[position].split("\\|");
		Intent intent = new Intent();
		intent.putExtra("CODE", f[0]);
		intent.putExtra("AREA", f[1]);
		intent.putExtra("LAT", f[2]);
		intent.putExtra("LONG", f[3]);
		intent.putExtra("H", f[4]);
		setResult(RESULT_OK, intent);
		finish();
	}
}
