/*
 * Extracts the location and formatted address of one place from a place-details JSON response and
 * returns them as a one-entry list of string maps, or as an empty list when any field is missing
 * or has the wrong type.
 */
package com.ixremex.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailsJSONParser {
    public List<HashMap<String, String>> parse(JSONObject jObject){

        Double lat = 0.0;
        Double lng = 0.0;
        String formatted_address = "";

        List<HashMap<String, String>> hml = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> hmLatLng = new HashMap<String, String>();


        try {
            // Both coordinates come from result.geometry.location and are stored as
            // Double.toString text, so 51.5 becomes "51.5". A missing key, or an address that is
            // not a String, returns the empty list.
            lat = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lat");
            lng = jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getDouble("lng");
            formatted_address = (String) jObject.getJSONObject("result").get("formatted_address");

        } catch (JSONException e) {
            e.printStackTrace();
            return hml;
        } catch (Exception e){
        e.printStackTrace();
        return hml;
    }

        hmLatLng.put("lat", Double.toString(lat));
        hmLatLng.put("lng", Double.toString(lng));
        hmLatLng.put("formatted_address", formatted_address);
        hml.add(hmLatLng);

        return hml;
    }
}
