/*
 * Converts a list of map coordinates to and from a flat JSON number array of latitude, longitude
 * pairs, so a route can be stored as one JSON value.
 */
package com.quanolia.compass.core;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class RouteJson {

    /**
     * Flattens points into one array as consecutive pairs, latitude then longitude, so the length
     * is always even.
     */
    public static JSONArray toJsonArray(List<LatLng> points) {
        JSONArray array = new JSONArray();

        // JSONArray.put with a double throws for NaN or infinite values; the stack trace is
        // printed and whatever was appended so far is returned.
        try {
            for (LatLng latLng : points) {
                array.put(latLng.latitude);
                array.put(latLng.longitude);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    public static List<LatLng> fromJsonArray(JSONArray array) {
        List<LatLng> points = new ArrayList<>();

        // optDouble yields NaN for a missing or non-numeric entry; for example [1.0, 2.0, 3.0,
        // 4.0] gives (1, 2) and (3, 4).
        for (int i = 0; i < array.length(); i += 2) {
            double lat = array.optDouble(i);
            double lng = array.optDouble(i + 1);

            points.add(new LatLng(lat, lng));
        }

        return points;
    }


}
