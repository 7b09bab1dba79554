package com.ixremex.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

// The "Link to" choices of ActivityGallery (Event, Menu): each row shows the item's type
public class optionAdapter extends ArrayAdapter<JSONObject> {
	private int resource;

	public optionAdapter(Context context, int resource, List<JSONObject> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		JSONObject item = getItem(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.optString("type"));
		return convertView;
	}
}
