package com.ixremex.lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bravivex.lib.JSONfunctions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

// Place search for NewQiblatDirection (authority R.string.place_provider). The query is the
// selection argument; both URIs answer rows of (description, lat, lng):
// /search  - the places whose names match the text, each with its position;
// /details - the place of a reference, with its address.
public class PlaceProvider extends ContentProvider {

	static final String PLACE_SVR = "https://www.place-search.example/maps/api/place/";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "description", "lat", "lng" });
		String path = uri.getLastPathSegment();
		if ("search".equals(path)) {
			JSONObject places = JSONfunctions.getJSONObjectfromURL(PLACE_SVR + "autocomplete/json?types=geocode&input=" + encode(selectionArgs[0]));
			if (places != null) {
				for (HashMap<String, String> place : new PlaceJSONParser().parse(places)) {
					for (HashMap<String, String> details : getDetails(place.get("reference"))) {
						cursor.addRow(new String[] { place.get("description"), details.get("lat"), details.get("lng") });
					}
				}
			}
		} else if ("details".equals(path)) {
			for (HashMap<String, String> details : getDetails(selectionArgs[0])) {
				cursor.addRow(new String[] { details.get("formatted_address"), details.get("lat"), details.get("lng") });
			}
		}
		return cursor;
	}

	private List<HashMap<String, String>> getDetails(String reference) {
		JSONObject details = JSONfunctions.getJSONObjectfromURL(PLACE_SVR + "details/json?reference=" + encode(reference));
		if (details == null) return new ArrayList<HashMap<String, String>>();
		return new PlaceDetailsJSONParser().parse(details);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
