/*
 * Turns an autocomplete response into a list of maps, one per usable prediction, each holding
 * description, _id and reference. parse finds the predictions array, getPlaces walks it, and
 * getPlace converts one entry. A missing array gives an empty list, and an entry that lacks a
 * field is dropped without failing the rest.
 */
package com.ixremex.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceJSONParser {

    /** Receives a JSONObject and returns a list */
    public List<HashMap<String, String>> parse(JSONObject jObject)
    {
        List<HashMap<String, String>> hml = new ArrayList<HashMap<String, String>>();
        try {
            // Without a predictions array, the empty list created above is returned.
            JSONArray jPlaces = jObject.getJSONArray("predictions");

            hml = getPlaces(jPlaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hml;
    }


    //call this method for getting data from json
    private List<HashMap<String, String>> getPlaces(JSONArray googlePlaceJson) {
        int placesCount = googlePlaceJson.length();
        List<HashMap<String, String>> placesList = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> placeMap;

        for(int i=0;i<placesCount;i++){

            try {

                // getPlace returns null for an entry that lacks a field, so that entry is skipped:
                // with three predictions where one has no reference, two maps are returned.
                placeMap = getPlace((JSONObject)googlePlaceJson.get(i));
                if (placeMap != null) {
                    placesList.add(placeMap);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return placesList;
    }

    //call this method to get a single place

    private HashMap<String, String> getPlace(JSONObject googlePlaceJson){
        // Returns a map only when all three fields are read; otherwise it returns null, so no
        // partly filled map escapes.
        HashMap<String, String> googlePlacesMap = new HashMap<String, String>();
        String description = "";
        String id = "" ;
        String reference = "";
        try {
            description = googlePlaceJson.getString("description");
            id = googlePlaceJson.getString("id");
            reference = googlePlaceJson.getString("reference");

            googlePlacesMap.put("description", description);
            // The id is stored under "_id", not "id", and readers of these maps must use that key.
            googlePlacesMap.put("_id", id);
            googlePlacesMap.put("reference", reference);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return googlePlacesMap;
    }
}
