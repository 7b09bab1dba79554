package com.ixremex.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

// The nearby venues of ActivityGallery's check-in answer: each row shows the venue's name and distance
public class venueAdapter extends ArrayAdapter<JSONObject> {
	private int resource;

	public venueAdapter(Context context, int resource, List<JSONObject> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		JSONObject item = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.optString("name") + " [" + String.format("%6.02f km away", item.optDouble("distance")) + "]");
		return convertView;
	}
}
