package com.bravivex.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches a URL with GET and parses the answer as JSON; on failure returns null and keeps the reason in ErrorStr
public class JSONfunctions {
	public static String ErrorStr = "";

	static String getString(String url) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + conn.getResponseCode());
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				sb.append(line).append("\n");
			reader.close();
			return sb.toString();
		} finally {
			conn.disconnect();
		}
	}

	public static JSONArray getJSONfromURL(String url)
	{
		try {
			return new JSONArray(getString(url));
		} catch (Exception e) {
			ErrorStr = e.toString();
			Log.e("JSONfunctions", "Error " + ErrorStr + " url:" + url);
			return null;
		}
	}

	public static JSONObject getJSONObjectfromURL(String url)
	{
		try {
			return new JSONObject(getString(url));
		} catch (Exception e) {
			ErrorStr = e.toString();
			Log.e("JSONfunctions", "Error " + ErrorStr + " url:" + url);
			return null;
		}
	}
}
